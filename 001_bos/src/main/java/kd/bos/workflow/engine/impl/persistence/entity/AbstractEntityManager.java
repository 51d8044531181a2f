/*
 * Implements EntityManager generically over the platform's data services: a subclass supplies the
 * managed class, and the entity number comes from that class's simple name. Reads load dynamic
 * objects and wrap each one through the class's DynamicObject constructor, found by reflection,
 * while create() uses the no-argument constructor. insert and delete also keep the current
 * CommandContext's inserted-entity list in step when a command is running. The flags
 * fireCreateEvent, fireDeleteEvent and cache and the extra selectFields argument of findById are
 * accepted but not read. The engine configuration supplies the other managers, the clock, the
 * async executor and the event dispatcher.
 */
package kd.bos.workflow.engine.impl.persistence.entity;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.runtime.Clock;

/**
 * Reads and writes one kind of entity through the data services; the entity number is the managed
 * class's ("FooEntityImpl" is "wf_foo") unless the manager says otherwise.
 */
public abstract class AbstractEntityManager<T extends Entity> implements EntityManager<T> {

    /**
     * getClass() is evaluated per instance, so the logger is named after the concrete subclass.
     */
    protected Log logger = LogFactory.getLog(getClass());

    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    protected AbstractEntityManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    /**
     * The class needs a DynamicObject constructor for reads and a no-argument constructor for
     * create(); both may be private, because setAccessible is called before use.
     */
    public abstract Class<? extends T> getManagedEntityClass();

    /**
     * The fields a query reads by default.
     */
    public String getSelectFields() {
        // findByQueryFilters(QFilter[]) loads only these fields, so a subclass overrides this
        // method when its entities need more than the id.
        return "id";
    }

    public String getEntityName() {
        // This is recomputed on every call from the managed class name, so a manager that stores
        // its entities under another number overrides this method.
        return kd.bos.workflow.engine.WfUtils.getDynObjectTypeName(getManagedEntityClass().getSimpleName());
    }

    /**
     * An entity of the managed class over the stored object.
     */
    public T create(DynamicObject dynamicObject) {
        // Null in gives null out, so findById returns null for a missing row instead of failing in
        // reflection.
        if (dynamicObject == null) {
            return null;
        }
        try {
            Constructor<? extends T> constructor = getManagedEntityClass().getDeclaredConstructor(DynamicObject.class);
            constructor.setAccessible(true);
            return constructor.newInstance(dynamicObject);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, such as a missing constructor or one that throws, becomes an
            // unchecked IllegalStateException that keeps the cause.
            throw new IllegalStateException("cannot create " + getManagedEntityClass().getName(), e);
        }
    }

    @Override
    public T findById(Long id) {
        return id == null ? null : create(BusinessDataServiceHelper.loadSingle(id, getEntityName()));
    }

    @Override
    public T findById(Long id, String selectFields) {
        // selectFields is ignored; the whole row is always loaded.
        return findById(id);
    }

    @Override
    public void insert(T entity) {
        insert(entity, true);
    }

    @Override
    public void insert(T entity, boolean fireCreateEvent) {
        // The row is saved first and then registered. Without a command context the save still
        // happens, but the entity is not recorded anywhere.
        save(entity);
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext != null) {
            commandContext.addInsertedEntity(entity);
        }
    }

    @Override
    public void update(T entity) {
        save(entity);
    }

    private void save(T entity) {
        // insert and update share this single-row save; they differ only in the command-context
        // bookkeeping that insert adds.
        DynamicObject obj = ((Entity) entity).getDynamicObject();
        SaveServiceHelper.save(new DynamicObject[] { obj });
    }

    @Override
    public void delete(T entity) {
        delete(entity, true);
    }

    public void delete(T entity, boolean fireDeleteEvent) {
        // Deleting by entity goes through delete(Long), so the command's inserted-entity list is
        // also updated; only the id of the entity is used.
        delete(entity.getId());
    }

    @Override
    public void delete(Long id) {
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext != null) {
            // Drops the id from the running command's inserted entities before the row is deleted,
            // so a row inserted and deleted in the same command is no longer listed there.
            commandContext.removeInsertedEntity(id);
        }
        DeleteServiceHelper.delete(getEntityName(), new QFilter[] { new QFilter("id", "=", id) });
    }

    @Override
    public void deleteByFilters(QFilter[] filters) {
        DeleteServiceHelper.delete(getEntityName(), filters);
    }

    @Override
    public boolean exist(QFilter[] filters) {
        return QueryServiceHelper.exists(getEntityName(), filters);
    }

    @Override
    public List<T> findByQueryFilters(QFilter[] filters) {
        List<T> ret = new ArrayList<>();
        // Loads only the fields named by getSelectFields(), so with the default "id" the wrapped
        // entities hold little more than their ids.
        for (DynamicObject obj : BusinessDataServiceHelper.load(getEntityName(), getSelectFields(), filters)) {
            ret.add(create(obj));
        }
        return ret;
    }

    @Override
    public EntityQueryBuilder<T> createQueryBuilder() {
        return new EntityQueryBuilder<>();
    }

    @Override
    public List<T> findByQueryBuilder(EntityQueryBuilder<T> builder) {
        List<T> ret = new ArrayList<>();
        // The builder's fields, filters, order and limit go straight to the load, and each result
        // row is wrapped through create(DynamicObject).
        for (DynamicObject obj : BusinessDataServiceHelper.load(getEntityName(), builder.getSelectFields(),
                builder.getFilters(), builder.getOrderBy(), builder.getLimit())) {
            ret.add(create(obj));
        }
        return ret;
    }

    public List<T> findByQueryBuilder(EntityQueryBuilder<T> builder, boolean cache) {
        // The cache flag is ignored, and the query always runs against the stored data.
        return findByQueryBuilder(builder);
    }

    /**
     * The entities a query finds; the matcher tells which cached entities a query would find, and
     * this engine keeps no entity cache, so the query is always run.
     */
    protected <P> List<T> getList(EntityQueryBuilder<T> builder, CachedEntityMatcher<T, P> matcher, P param,
            boolean checkCache) {
        return findByQueryBuilder(builder);
    }

    protected ExecutionEntityManager getExecutionEntityManager() {
        return processEngineConfiguration.getExecutionEntityManager();
    }

    protected boolean isExecutionRelatedEntityCountEnabledGlobally() {
        return processEngineConfiguration.isEnableExecutionRelationshipCounts();
    }

    protected boolean isExecutionRelatedEntityCountEnabled(CountingExecutionEntity executionEntity) {
        // A null execution counts as disabled; the engine-wide switch is checked separately
        // through isExecutionRelatedEntityCountEnabledGlobally.
        return executionEntity != null && executionEntity.isCountEnabled();
    }

    protected Clock getClock() {
        return processEngineConfiguration.getClock();
    }

    protected AsyncExecutor getAsyncExecutor() {
        return processEngineConfiguration.getAsyncExecutor();
    }

    protected ActivitiEventDispatcher getEventDispatcher() {
        return processEngineConfiguration.getEventDispatcher();
    }

    /**
     * A new entity of the managed class, not yet stored.
     */
    public T create() {
        // The managed class must declare a no-argument constructor; the returned entity is not
        // stored until insert is called.
        try {
            Constructor<? extends T> constructor = getManagedEntityClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + getManagedEntityClass().getName(), e);
        }
    }

    /**
     * The entities the filters find, with the fields, in the order (none when null).
     */
    public List<T> findByQueryFilters(QFilter[] filters, String selectFields, String orderBy) {
        List<T> ret = new ArrayList<>();
        // The given selectFields and orderBy override the defaults of
        // findByQueryFilters(QFilter[]); each row found is wrapped like every other read.
        for (DynamicObject obj : BusinessDataServiceHelper.load(getEntityName(), selectFields, filters, orderBy)) {
            ret.add(create(obj));
        }
        return ret;
    }

    protected HistoricProcessInstanceEntityManager getHistoricProcessInstanceEntityManager() {
        return processEngineConfiguration.getHistoricProcessInstanceEntityManager();
    }
}

package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstance;

/**
 * An entity that is also a variable scope. Transient variables are kept in memory only; the others
 * are "wf_variable" rows of the scope (name, value, executionid, taskid, processinstanceid), and
 * every change is copied to the variable's history ("wf_hivariable", the same id).
 */
public abstract class VariableScopeImpl extends AbstractEntity implements VariableScope {

    protected static final String VARIABLE_ENTITY = "wf_variable";
    protected static final String HISTORIC_VARIABLE_ENTITY = "wf_hivariable";

    protected Map<String, Object> transientVariables = new HashMap<>();

    protected VariableScopeImpl() {
        super();
    }

    protected VariableScopeImpl(String dynObjTypeName) {
        super(dynObjTypeName);
    }

    protected VariableScopeImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * The scope whose variables this one also sees, or null at the top.
     */
    protected abstract VariableScopeImpl getParentVariableScope();

    /**
     * The filter of the variable rows that belong to this scope.
     */
    protected abstract QFilter getScopeFilter();

    /**
     * Fills the scope's keys into a new variable row.
     */
    protected abstract void initializeVariableRow(DynamicObject variable);

    /**
     * Lookup order is transient, then stored row, then parent. A transient or stored null still
     * ends the search and returns null without asking the parent.
     */
    @Override
    public Object getVariable(String variableName) {
        if (transientVariables.containsKey(variableName)) {
            return transientVariables.get(variableName);
        }
        DynamicObject variable = findVariableRow(variableName);
        if (variable != null) {
            return variable.get("value");
        }
        VariableScopeImpl parent = getParentVariableScope();
        return parent == null ? null : parent.getVariable(variableName);
    }

    /**
     * The variable of this scope only, not of the scopes above it.
     */
    public Object getVariableLocal(String variableName) {
        if (transientVariables.containsKey(variableName)) {
            return transientVariables.get(variableName);
        }
        DynamicObject variable = findVariableRow(variableName);
        return variable == null ? null : variable.get("value");
    }

    /**
     * Sets the variable where it already is (this scope or one above), else on the top scope.
     */
    public void setVariable(String variableName, Object value) {
        // Transient variables are never written here. With three scopes and the name stored
        // nowhere, the value goes to the top scope, not this one.
        VariableScopeImpl parent = getParentVariableScope();
        if (findVariableRow(variableName) != null || parent == null) {
            setVariableLocal(variableName, value);
        } else {
            parent.setVariable(variableName, value);
        }
    }

    public void setVariableLocal(String variableName, Object value) {
        Date now = new Date();
        // An existing row keeps its createdate and scope keys; only a new row gets them.
        DynamicObject variable = findVariableRow(variableName);
        if (variable == null) {
            variable = BusinessDataServiceHelper.newDynamicObject(VARIABLE_ENTITY);
            variable.set("name", variableName);
            variable.set("createdate", now);
            initializeVariableRow(variable);
        }
        variable.set("value", value);
        // The type is the value's simple class name, such as "Long", or "null" for a null value.
        variable.set("type", value == null ? "null" : value.getClass().getSimpleName());
        variable.set("modifydate", now);
        SaveServiceHelper.save(new DynamicObject[] { variable });
        // Every call saves one more history row, a copy of every field of the variable, its id
        // too.
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject(HISTORIC_VARIABLE_ENTITY);
        for (String name : variable.getPropertyNames()) {
            history.set(name, variable.get(name));
        }
        SaveServiceHelper.save(new DynamicObject[] { history });
    }

    public void setVariablesLocal(Map<String, ? extends Object> variables) {
        // Null does nothing. Each entry is saved, with its history, on its own.
        if (variables != null) {
            for (Map.Entry<String, ? extends Object> entry : variables.entrySet()) {
                setVariableLocal(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Removes the variable from the nearest scope that has it.
     */
    public void removeVariable(String variableName) {
        // Only stored rows are removed; a transient variable of the same name stays, and the
        // history rows are kept.
        DynamicObject variable = findVariableRow(variableName);
        if (variable != null) {
            DeleteServiceHelper.delete(VARIABLE_ENTITY,
                    new QFilter[] { new QFilter("id", "=", variable.getPkValue()) });
            return;
        }
        VariableScopeImpl parent = getParentVariableScope();
        if (parent != null) {
            parent.removeVariable(variableName);
        }
    }

    private DynamicObject findVariableRow(String variableName) {
        // A scope without an id finds no rows, so its lookups go straight to the parent.
        if (getId() == null) {
            return null;
        }
        List<DynamicObject> rows = Arrays.asList(BusinessDataServiceHelper.load(VARIABLE_ENTITY,
                "id,name,value,type,createdate,modifydate,executionid,taskid,processinstanceid",
                new QFilter[] { getScopeFilter(), new QFilter("name", "=", variableName) }));
        // With more than one row of the name, the first one loaded is used.
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public void setTransientVariable(String variableName, Object variableValue) {
        transientVariables.put(variableName, variableValue);
    }

    @Override
    public void removeTransientVariable(String variableName) {
        transientVariables.remove(variableName);
    }

    /**
     * The variable of this scope only, as stored, or null.
     */
    public VariableInstance getVariableInstanceLocal(String variableName) {
        // Transient variables are not looked at here.
        DynamicObject variable = findVariableRow(variableName);
        if (variable == null) {
            return null;
        }
        // The value is read once, so later changes to the variable are not seen by the returned
        // instance.
        Object value = variable.get("value");
        return () -> value;
    }
}

package kd.bos.workflow.engine.impl.cmd.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityImpl;

/**
 * Finds the workflow settings of a bill by its entity number; null when it has none. It reads the
 * store directly, so it also runs outside a command.
 */
public class FindBillSubjectByEntityNumberCmd implements Command<BillSubjectModelEntity> {

    protected String entityNumber;

    public FindBillSubjectByEntityNumberCmd(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public BillSubjectModelEntity execute(CommandContext commandContext) {
        // Only id, entitynumber and referorganization are loaded; other properties are absent from
        // the returned entity.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("wf_billsubjectmodel", "id,entitynumber,referorganization",
                new QFilter[] { new QFilter("entitynumber", "=", entityNumber) });
        // Null when no bill has this entity number; the command context is not used.
        return obj == null ? null : new BillSubjectModelEntityImpl(obj);
    }
}

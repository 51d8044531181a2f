// Stand-in for the host platform's conversion service: a push makes one target bill from each
// selected source bill by a conversion rule, a "botp_convertrule" row of the in-memory store
// ("source", "target", "enabled", entry "fieldmaps" of "sourcefield" and "targetfield"). The
// rule is the one asked for, else the first enabled rule from the source to the target entity.
// Each target gets its id at once and its link to the source is recorded.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ConvertServiceHelper {

    private ConvertServiceHelper() {
    }

    public static ConvertOperationResult push(PushArgs args) {
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        List<DynamicObject> targets = new ArrayList<>();
        DynamicObject rule = findRule(args);
        if (rule == null) {
            return new ConvertOperationResult(target, targets,
                    String.format("没有从“%s”到“%s”的可用转换规则。", source, target));
        }
        Long sourceTable = ConvertMetaServiceHelper.mainTableId(source, true);
        Long targetTable = ConvertMetaServiceHelper.mainTableId(target, true);
        List<String> missing = new ArrayList<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject bill = DataStore.get(source, row.getPrimaryKeyValue());
            if (bill == null) {
                missing.add(String.valueOf(row.getPrimaryKeyValue()));
                continue;
            }
            DynamicObject targetBill = DataStore.newObject(target);
            for (DynamicObject map : rule.getDynamicObjectCollection("fieldmaps")) {
                targetBill.set(map.getString("targetfield"), bill.get(map.getString("sourcefield")));
            }
            targetBill.set("id", DataStore.nextId());
            BFTrackerServiceHelper.addLink(sourceTable, bill.getLong("id"), targetTable, targetBill.getLong("id"));
            targets.add(targetBill);
        }
        return new ConvertOperationResult(target, targets,
                missing.isEmpty() ? null : String.format("源单“%s”不存在。", String.join(",", missing)));
    }

    private static DynamicObject findRule(PushArgs args) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("source", "=", args.getSourceEntityNumber()));
        filters.add(new QFilter("target", "=", args.getTargetEntityNumber()));
        if (args.getRuleIds().isEmpty()) {
            filters.add(new QFilter("enabled", "=", Boolean.TRUE));
        } else {
            filters.add(new QFilter("id", "in", args.getRuleIds()));
        }
        List<DynamicObject> rules = DataStore.find("botp_convertrule", filters.toArray(new QFilter[0]));
        return rules.isEmpty() ? null : rules.get(0);
    }
}

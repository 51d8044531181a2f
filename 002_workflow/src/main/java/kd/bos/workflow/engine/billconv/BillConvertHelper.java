package kd.bos.workflow.engine.billconv;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The bill conversion rules a business flow converts its bills by ("botp_convertrule" rows).
 */
public class BillConvertHelper {

    private BillConvertHelper() {
    }

    /**
     * The enabled rules that convert the source bill into the target bill: rule id to rule name.
     */
    public static Map<String, LocaleString> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        // Linked, so the rules keep the order the query returns them in.
        Map<String, LocaleString> rules = new LinkedHashMap<>();
        for (DynamicObject rule : QueryServiceHelper.query("botp_convertrule", "id,name", new QFilter[] {
            new QFilter("source", "=", sourceEntityNumber), new QFilter("target", "=", targetEntityNumber),
            new QFilter("enabled", "=", Boolean.TRUE) })) {
            Object name = rule.get("name");
            // The name may come as a LocaleString or as a plain value. A plain value is wrapped,
            // and a missing one becomes a LocaleString of null.
            rules.put(rule.getString("id"), name instanceof LocaleString ? (LocaleString) name
                    : new LocaleString(name == null ? null : String.valueOf(name)));
        }
        return rules;
    }
}

package kd.bos.workflow.engine.impl.persistence.separatestorage;

import java.util.HashMap;
import java.util.Map;

/**
 * The columns (with their table aliases) of the fields of the task lists' queries.
 */
public class FieldNameAliasMapper {

    private FieldNameAliasMapper() {
    }

    /**
     * The column of each field of the query of the type ("handled": the handled tasks, a of the
     * task history, b of its texts); empty for another type.
     */
    public static Map<String, String> getFieldNameAliasMap(String queryType) {
        Map<String, String> map = new HashMap<>();
        // Only "handled" has columns. Any other type, or null, gives an empty map.
        if ("handled".equals(queryType)) {
            map.put("id", "a.fid");
            map.put("createdate", "a.fcreatedate");
            map.put("endtime", "a.fendtime");
            map.put("billno", "a.fbillno");
            map.put("entitynumber", "a.fentitynumber");
            map.put("handlestate", "a.fhandlestate");
            map.put("presentassignee", "a.fpresentassignee");
            // These text fields come from table b, so a query selecting or filtering on them must
            // join it.
            map.put("subject", "b.fsubject");
            map.put("name", "b.fname");
            map.put("entityname", "b.fentityname");
            map.put("startname", "b.fstartname");
            map.put("sendername", "b.fsendername");
        }
        return map;
    }
}

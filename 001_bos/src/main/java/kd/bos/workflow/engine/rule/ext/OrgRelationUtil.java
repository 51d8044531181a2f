package kd.bos.workflow.engine.rule.ext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Relations between users, organizations and workflow roles.
 */
public class OrgRelationUtil {

    private OrgRelationUtil() {
    }

    /**
     * The ids of the workflow roles ("wf_role") whose members ("roleentry") include the user,
     * comma-joined; "" when there are none.
     */
    public static String getWfRoleIdByUid(Long userId) {
        List<String> roleIds = new ArrayList<>();
        for (DynamicObject role : QueryServiceHelper.query("wf_role", "id",
                new QFilter[] { new QFilter("roleentry.user.id", "=", userId) })) {
            roleIds.add(role.getString("id"));
        }
        // For example, roles 11 and 12 give "11,12", in the order the query returns them.
        return String.join(",", roleIds);
    }
}

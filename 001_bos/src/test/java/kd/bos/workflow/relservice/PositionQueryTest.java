/*
 * Checks the default position query from WorkflowUserRelQueryHelper. Direct and indirect superiors
 * follow only the report relations of the given report type. A user's position is the one held in
 * the requested org, falling back to the main (not part-time) position. Rows are built from
 * alternating field and value pairs and saved before querying.
 */
package kd.bos.workflow.relservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.relservice.position.DefaultWorkflowPositionQuery;
import kd.bos.workflow.relservice.position.WorkflowPositionQuery;

class PositionQueryTest {

    private static DynamicObject row(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // The values are read in pairs, name then value, so an odd count would index past the end
        // of the array.
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { obj });
        return obj;
    }

    private static Long id(DynamicObject obj) {
        return obj.getLong("id");
    }

    @Test
    void superiorsFollowTheReportRelationsOfTheReportType() {
        DynamicObject line = row("bos_reporttype", "name", "行政汇报");
        DynamicObject other = row("bos_reporttype", "name", "业务汇报");
        DynamicObject clerk = row("bos_position", "name", "职员");
        DynamicObject lead = row("bos_position", "name", "组长");
        DynamicObject head = row("bos_position", "name", "部长");
        DynamicObject director = row("bos_position", "name", "总监");
        // Under the first report type the chain is clerk to lead to head. Under the second, the
        // same clerk reports to the director, so superiors depend on the type asked for.
        row("bos_reportrelation", "reporttype", line, "position", clerk, "superiorposition", lead);
        row("bos_reportrelation", "reporttype", line, "position", lead, "superiorposition", head);
        row("bos_reportrelation", "reporttype", other, "position", clerk, "superiorposition", director);

        WorkflowPositionQuery query = WorkflowUserRelQueryHelper.getPositionQueryProvider();

        assertTrue(query instanceof DefaultWorkflowPositionQuery);
        // The direct superior is only the next step up (lead), not head.
        assertEquals(Arrays.asList(id(lead)), query.getSuperiorPositions(Arrays.asList(id(clerk)), id(line), null));
        // The indirect superior is the superior's superior: head, without lead.
        assertEquals(Arrays.asList(id(head)), query.getIndirectSuperiorPositions(Arrays.asList(id(clerk)), id(line), null));
        // The same clerk under the other report type gets the director.
        assertEquals(Arrays.asList(id(director)), query.getSuperiorPositions(Arrays.asList(id(clerk)), id(other), null));
    }

    @Test
    void usersHoldTheirPositionInTheReferenceOrgElseTheirMainOne() {
        DynamicObject office = row("bos_org", "name", "办公室");
        DynamicObject plant = row("bos_org", "name", "车间");
        DynamicObject secretary = row("bos_position", "name", "秘书");
        DynamicObject inspector = row("bos_position", "name", "巡检员");
        DynamicObject user = row("bos_user", "name", "u");
        // The office post is the main position (ispartjob false). The plant post is part-time.
        row("bos_userposition", "user", id(user), "org", id(office), "post", id(secretary), "ispartjob", false);
        row("bos_userposition", "user", id(user), "org", id(plant), "post", id(inspector), "ispartjob", true);

        WorkflowPositionQuery query = WorkflowUserRelQueryHelper.getPositionQueryProvider();
        List<Long> users = Collections.singletonList(id(user));

        // Asking for the plant returns the part-time post held there.
        assertEquals(Arrays.asList(id(inspector)), query.getPosiontsByUserIdsAndOrgIds(users, Arrays.asList(id(plant)), null));
        // For an org in which the user holds no post, the main position (secretary) is returned.
        assertEquals(Arrays.asList(id(secretary)), query.getPosiontsByUserIdsAndOrgIds(users, Arrays.asList(-1L), null));
    }
}

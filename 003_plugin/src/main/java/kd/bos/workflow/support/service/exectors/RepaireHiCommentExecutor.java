package kd.bos.workflow.support.service.exectors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.support.model.HistoryRepairTaskParam;

/**
 * Repairs the comments ("wf_hicomment") that lack their bill: each takes the business key of its
 * process instance. It repairs at most the rounds the parameter allows, each of at most its limit
 * of comments that meet its required values, and stops at a round that finds none.
 */
public class RepaireHiCommentExecutor {

    public void execute(HistoryRepairTaskParam param) {
        List<QFilter> filters = new ArrayList<>();
        // Both a null and an empty business key count as missing.
        filters.add(new QFilter("businesskey", "is null", null).or("businesskey", "=", ""));
        if (param.getRequire() != null) {
            for (Map.Entry<String, Object> e : param.getRequire().entrySet()) {
                filters.add(new QFilter(e.getKey(), "=", e.getValue()));
            }
        }
        // Paging goes by id. lastId moves past every loaded comment, repaired or not; otherwise
        // the comments that cannot be repaired would still match and fill every round again.
        Object lastId = null;
        for (int round = 0; round < param.getTimes(); round++) {
            List<QFilter> pageFilters = new ArrayList<>(filters);
            if (lastId != null) {
                pageFilters.add(new QFilter("id", ">", lastId));
            }
            // Ordered by id, which "id > lastId" depends on.
            DynamicObject[] comments = BusinessDataServiceHelper.load("wf_hicomment", "processinstanceid,businesskey",
                    pageFilters.toArray(new QFilter[0]), "id", param.getLimitSize());
            List<DynamicObject> repaired = new ArrayList<>();
            for (DynamicObject comment : comments) {
                lastId = comment.getPkValue();
                DynamicObject instance = QueryServiceHelper.queryOne("wf_hiprocinst", "businesskey",
                        new QFilter[] { new QFilter("id", "=", comment.get("processinstanceid")) });
                // A comment whose instance is gone or has no business key is left as it is.
                if (instance != null && instance.getString("businesskey") != null) {
                    comment.set("businesskey", instance.getString("businesskey"));
                    repaired.add(comment);
                }
            }
            SaveServiceHelper.save(repaired.toArray(new DynamicObject[0]));
            // Only an empty round stops early; a short one does not.
            if (comments.length == 0) {
                break;
            }
        }
    }
}

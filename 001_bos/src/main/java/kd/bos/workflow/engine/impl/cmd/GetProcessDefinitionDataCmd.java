/*
 * Returns one page of process definitions with readable bill and org names. The definition query
 * is filtered and ordered, then hash-joined on id against conditional rules of the three start-up
 * types keyed by procdefid. Only the definition's own columns are kept. Both data sets are closed
 * by try-with-resources, and the page is cut by start and limit only when the joined result is
 * materialized.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.HashTable;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetProcessDefinitionDataCmd implements Command<DynamicObjectCollection>, Serializable {

    private static final long serialVersionUID = -2827671076671133003L;

    private int start;
    private int limit;
    private List<QFilter> qFilters;
    private String orderBy;


    public GetProcessDefinitionDataCmd(int start, int limit, List<QFilter> qFilters, String orderBy) {
        this.start = start;
        this.limit = limit;
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {

        DynamicObjectCollection ret = null;

        String fields = "id,key,businessid,name,type,entrabillid.name entrabillname,orgunitid.name orgunitname,versionstate,version,description,enable,publishname,createdate,versiondesc";

        ORM orm = ORM.create();


        String[] order = null;

        // orderBy is split on commas into separate clauses, so "name asc,version desc" gives two;
        // null or empty falls back to newest createdate first.
        if (orderBy != null && !orderBy.equals("")){
            order= orderBy.split(",");
        }else{
            order=new String[1];
            order[0]="createdate desc";
        }

        List<String> types = Arrays.asList(ConditionalRuleType.processStartUp.toString(), ConditionalRuleType.bpmProcStartUp.toString(), ConditionalRuleType.eventStartUp.toString());

        // A null filter list is passed as a null filter array rather than an empty one.
        try (DataSet pdDS = orm.queryDataSet(createAlgoKey(), "wf_processdefinition", fields, (qFilters == null ? null : qFilters.toArray(new QFilter[0])))
                .orderBy(order)) {

            String sql = "procdefid, showtext startcondition";
            QFilter q = new QFilter("type", "in", types);

            // Rules are limited to processStartUp, bpmProcStartUp and eventStartUp types and keyed
            // by procdefid to match the definition id.
            HashTable conditionalRuleTable = orm.queryDataSet(createAlgoKey(), "wf_conditionalrule", sql, new QFilter[]{q}).toHashTable("procdefid");

            try (DataSet ds = pdDS.hashJoin(conditionalRuleTable, "id", new String[]{"startcondition"}, true)
                    .selectLeftFields("id", "key", "businessid", "name", "type", "entrabillname", "orgunitname", "versionstate", "version", "description",
                            "enable", "publishname", "createdate", "versiondesc").finish()) {
                // start and limit are applied here, after filtering, ordering and joining.
                ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
            }
        }
        return ret;
    }

    /**
     * Builds "bos.wf.<class name>.<caller method>". On typical JVMs stack index 0 is getStackTrace
     * and 1 is this method, so 2 is its caller, here execute.
     */
    protected String createAlgoKey() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String methodName = stackTrace[2].getMethodName();
        String algoKey = new StringBuffer().append("bos.wf").append(".").
                append(this.getClass().getName()).append(".").
                append(methodName).
                toString();
        return algoKey;
    }
}

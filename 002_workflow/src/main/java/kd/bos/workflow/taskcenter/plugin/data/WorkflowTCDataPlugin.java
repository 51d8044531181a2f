/*
 * Serves as a base: the toolbar listener and service lookups live here, and subclasses call
 * showBill, queryAllApprovalRecord and abandon from their own handling. Each selected row's
 * primary key is taken as a process instance id of type Long. abandon only asks the question. Its
 * answer arrives as a confirmation callback with id "feiqi", which this class itself does not act
 * on.
 */
package kd.bos.workflow.taskcenter.plugin.data;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Base of the lists of process data in the task centre and the process monitor: each row is a
 * process instance; the toolbar ("toolbarap") shows its bill, its records and abandons it.
 */
public class WorkflowTCDataPlugin extends AbstractListPlugin {

    /**
     * Page cache key where abandon stores the id of a single selected instance.
     */
    private static final String CURRENT_PROCESSINSTANCE_ID = "current_processInstance_id";
    /**
     * Callback id under which the abandon confirmation's answer returns.
     */
    private static final String FORCE_TERMINATE = "feiqi";
    private static final String PROJECT = "bos-wf-formplugin";

    /**
     * The log is named after the runtime class, so a subclass logs under its own name.
     */
    protected Log logger = LogFactory.getLog(getClass());

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes clicks on the "toolbarap" toolbar's items to this plugin's item-click handling.
        addItemClickListeners("toolbarap");
    }

    /**
     * Each call looks the service up again; nothing is cached in the plugin.
     */
    protected RuntimeService getRuntimeService() {
        return ServiceFactory.getService(WorkflowService.class).getRuntimeService();
    }

    protected HistoryService getHistoryService() {
        return ServiceFactory.getService(WorkflowService.class).getHistoryService();
    }

    /**
     * Shows the bill of the one selected process instance in the monitored-bill page, for the
     * list of the type ("toApply").
     */
    protected void showBill(String type) {
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        // Exactly one row is required; with zero or several rows the tip reports the count and
        // nothing opens.
        if (rows.size() != 1) {
            StandardTips.view(getView()).selectMultiRow(rows.size());
            return;
        }
        Long procInstId = (Long) rows.get(0).getPrimaryKeyValue();
        ExecutionEntity instance = getRuntimeService().getProcessInstance(procInstId);
        // Only a running instance yields an entity; null stops here with a tip.
        if (instance == null) {
            getView().showTipNotification(ResManager.loadKDString("流程实例已结束或不存在。", "WorkflowTCDataPlugin_1",
                    PROJECT));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_openbills");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The bill is given both as "pkId" and as "businessKey", and the permission entity comes
        // from the current view.
        parameter.setCustomParam("formId", instance.getEntityNumber());
        parameter.setCustomParam("pkId", instance.getBusinessKey());
        parameter.setCustomParam("procInstId", String.valueOf(procInstId));
        parameter.setCustomParam("businessKey", instance.getBusinessKey());
        parameter.setCustomParam("type", type);
        parameter.setCustomParam("BillFormId", ProcessInstancePluginUtil.getPermissionEntity(getView()));
        parameter.setCustomParam("rowId", procInstId);
        getView().showForm(parameter);
    }

    /**
     * Shows the records of the selected process instances in the list the page cache names
     * ("openFormId").
     */
    protected void queryAllApprovalRecord(ListSelectedRowCollection rows) {
        // A null or empty selection only shows the not-selected tip.
        if (rows == null || rows.isEmpty()) {
            StandardTips.view(getView()).notSelectRow();
            return;
        }
        List<Long> procInstIds = new ArrayList<>(rows.size());
        for (ListSelectedRow row : rows) {
            procInstIds.add((Long) row.getPrimaryKeyValue());
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        // The records list's bill form is whatever form id the page cache holds under
        // "openFormId".
        parameter.setBillFormId(getPageCache().get("openFormId"));
        ListFilterParameter filter = new ListFilterParameter();
        // One list covers all selected instances: rows 101 and 102 show the records of both.
        filter.setFilter(new QFilter("processinstanceid", "in", procInstIds));
        parameter.setListFilterParameter(filter);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(parameter);
    }

    /**
     * Asks whether to abandon the selected process instances by force; the answer comes back as
     * confirmation "feiqi". The one instance selected is kept in the page cache.
     */
    protected void abandon() {
        // The permission check runs before the selection is read, so a user without the right gets
        // only this tip. The user id string is parsed to a long, and the permission item id is
        // passed as it stands.
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                ProcessInstancePluginUtil.getPermissionAppId(getView()),
                ProcessInstancePluginUtil.getPermissionEntity(getView()), "/8M3RG6213GO")) {
            getView().showTipNotification(ResManager.loadKDString("您没有“强制终止流程”的权限。",
                    "WorkflowTCDataPlugin_2", PROJECT));
            return;
        }
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        if (rows.isEmpty()) {
            StandardTips.view(getView()).notSelectRow();
            return;
        }
        // Only a single selection is written to the cache; with several rows nothing is stored
        // here.
        if (rows.size() == 1) {
            getPageCache().put(CURRENT_PROCESSINSTANCE_ID, String.valueOf(rows.get(0).getPrimaryKeyValue()));
        }
        // A Yes/No dialog; the answer comes back under the FORCE_TERMINATE callback id.
        getView().showConfirm(ResManager.loadKDString("强制终止后流程将结束，确定要强制终止所选流程吗？",
                "WorkflowTCDataPlugin_3", PROJECT), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(FORCE_TERMINATE));
    }
}

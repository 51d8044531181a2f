package kd.bos.workflow.design.util;

import java.util.ArrayList;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import com.alibaba.fastjson.JSONObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.design.plugin.model.ShareConfig;
import kd.bos.workflow.design.plugin.model.StencilConfig;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Helpers of the pages that open models and their data.
 */
public class DesignerModelUtil {

    private static final String MAIN_TAB = "_submaintab_";

    private DesignerModelUtil() {
    }

    /**
     * The view, of this view and its parents, that holds the main tab control new pages open in;
     * null when there is none.
     */
    public static IFormView getTabControlView(IFormView view) {
        // Starts at the view itself, so the nearest view holding the control wins.
        for (IFormView v = view; v != null; v = v.getParentView()) {
            if (v.getControl(MAIN_TAB) != null) {
                return v;
            }
        }
        return null;
    }

    /** The form a bill is picked in for a new process. */
    private static final String SELECT_ENTITIES_FORM = "wf_selectentities";
    /** The designer of business flows. */
    private static final String BIZFLOW_DESIGNER_FORM = "bpm_bizflowdesigner";
    /** The designer of approval flows. */
    private static final String AUDITFLOW_DESIGNER_FORM = "wf_designer";

    /**
     * Shows the bill picker in a modal window; the bill picked (id, number, name) comes back to
     * the plugin under the action id.
     */
    public static void openSelectEntitiesPage(IFormView view, IFormPlugin plugin, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(SELECT_ENTITIES_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id lets the plugin tell this pick from its other dialogs' answers.
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(parameter);
    }

    /**
     * The configuration of the stencil of the model type ("wf_stencilconfig" row of the model type
     * and stencil, its "sharedprops" rows the properties it shares); null when there is none.
     */
    public static StencilConfig getStencilConfig(String modelType, String stencilType) {
        // The pair of model type and stencil type picks the row.
        DynamicObject row = BusinessDataServiceHelper.loadSingle("wf_stencilconfig", null, new QFilter[] {
            new QFilter("modeltype", "=", modelType), new QFilter("stenciltype", "=", stencilType) });
        if (row == null) {
            return null;
        }
        StencilConfig config = new StencilConfig();
        // The config's id is the stencil type asked for, not the row's own id.
        config.setId(stencilType);
        for (DynamicObject prop : row.getDynamicObjectCollection("sharedprops")) {
            ShareConfig share = new ShareConfig();
            share.setGroup(prop.getString("group"));
            share.setProperty(prop.getString("property"));
            share.setPropertyName(prop.getString("propertyname"));
            share.setDisplayGroup(prop.getString("displaygroup"));
            share.setGroupName(prop.getString("groupname"));
            share.setSameEntity(prop.getBoolean("sameentity"));
            // Stencil types are stored as a comma list; an empty one gives an empty ArrayList, a
            // filled one a fixed-size list from Arrays.asList, which can't be added to.
            share.setStencilTypes(WfUtils.isEmpty(prop.getString("stenciltypes")) ? new ArrayList<>()
                    : Arrays.asList(prop.getString("stenciltypes").split(",")));
            // Keyed by property, so of two rows with the same property only the later one's
            // settings remain.
            config.getAdvancedSharedProps().put(share.getProperty(), share);
        }
        return config;
    }

    /**
     * Opens the model in the business flow designer, in a new tab.
     */
    public static void openBizFlowDesigner(Long modelId, IFormView view) {
        openDesigner(BIZFLOW_DESIGNER_FORM, modelId, view);
    }

    /**
     * Opens the model in the approval flow designer, in a new tab.
     */
    public static void openAuditFlowDesigner(Long modelId, IFormView view) {
        openDesigner(AUDITFLOW_DESIGNER_FORM, modelId, view);
    }

    private static void openDesigner(String formId, Long modelId, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // The model goes to the designer under the custom parameter "modelId".
        parameter.setCustomParam("modelId", modelId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * The value at a dotted path of a cell's settings ("expireModel.expireTime"); null when missing.
     */
    public static Object getProperty(JSONObject properties, String path) {
        // Null settings give null without calling the model helper.
        return properties == null ? null : BpmnModelUtil.getProperty(properties, path);
    }

    /**
     * The model of a graph JSON.
     */
    public static BpmnModel getBpmnModel(String modelJson) {
        return ProcessDefinitionUtil.getBpmnModel(modelJson);
    }
}

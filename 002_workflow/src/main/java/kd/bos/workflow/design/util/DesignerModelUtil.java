package kd.bos.workflow.design.util;

import java.util.ArrayList;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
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
        for (IFormView v = view; v != null; v = v.getParentView()) {
            if (v.getControl(MAIN_TAB) != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * Lets the user pick the bill entity; the pick ({"id", "number", "name"}) comes back to the
     * plugin as the closed callback of the key.
     */
    public static void openSelectEntitiesPage(IFormView view, IFormPlugin plugin, String key) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_selectentities");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, key));
        view.showForm(parameter);
    }

    /**
     * The configuration of the stencil of the model type ("wf_stencilconfig" row of the model type
     * and stencil, its "sharedprops" rows the properties it shares); null when there is none.
     */
    public static StencilConfig getStencilConfig(String modelType, String stencilType) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("wf_stencilconfig", null, new QFilter[] {
            new QFilter("modeltype", "=", modelType), new QFilter("stenciltype", "=", stencilType) });
        if (row == null) {
            return null;
        }
        StencilConfig config = new StencilConfig();
        config.setId(stencilType);
        for (DynamicObject prop : row.getDynamicObjectCollection("sharedprops")) {
            ShareConfig share = new ShareConfig();
            share.setGroup(prop.getString("group"));
            share.setProperty(prop.getString("property"));
            share.setPropertyName(prop.getString("propertyname"));
            share.setDisplayGroup(prop.getString("displaygroup"));
            share.setGroupName(prop.getString("groupname"));
            share.setSameEntity(prop.getBoolean("sameentity"));
            share.setStencilTypes(WfUtils.isEmpty(prop.getString("stenciltypes")) ? new ArrayList<>()
                    : Arrays.asList(prop.getString("stenciltypes").split(",")));
            config.getAdvancedSharedProps().put(share.getProperty(), share);
        }
        return config;
    }
}

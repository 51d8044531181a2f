// Stand-in internals, not a platform class: the form host. open(parameter) opens a form as the
// platform does: it reads the form's layout (FormLayout, "forms/<formId>.json"), creates the view
// (by the layout's "view", else by the kind of the show parameter: ListShowParameter -> ListView,
// MobileBillShowParameter -> MobileBillView, BillShowParameter -> BillView,
// MobileFormShowParameter -> MobileFormView, else FormView), its map-backed model, its controls
// and its plugins (the layout's, then the show parameter's added ones that the build holds; no-arg
// constructors), hands each plugin the view and fires the lifecycle to every plugin in order:
//   initialize, registerListener, preOpenForm (a plugin may cancel: the view is then closed),
//   (tree list views: initializeTree),
//   afterLoadData when a bill view's show parameter names the primary key of a bill in the store
//   (the model holds that bill), else afterCreateNewData,
//   (list views: filterContainerInit, then the list loads its rows, firing setFilter),
//   the controls' bindData,
//   afterBindData.
// The opened view is registered in the session under the show parameter's page id, so
// getView(pageId) and getParentView() find it.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.form.BindingContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.mvc.list.ListView;

public final class FormHost {

    private FormHost() {
    }

    /** Opens the form of the show parameter and returns its view (closed if a plugin cancelled). */
    public static IFormView open(FormShowParameter parameter) {
        FormLayout layout = FormLayout.read(parameter.getFormId());
        if (layout == null) {
            throw new IllegalArgumentException("no layout forms/" + parameter.getFormId() + ".json on the class path");
        }
        FormView view = newView(layout.getView(), parameter);
        MapDataModel model = new MapDataModel(layout.getEntity(), layout.getEntities(), view);
        model.setFieldTypes(layout.getFieldTypes());
        for (Map.Entry<String, Object> d : layout.getDefaults().entrySet()) {
            model.setValueQuietly(d.getKey(), d.getValue(), -1);
        }
        model.setDataChanged(false);
        view.initialize(parameter, model);
        for (String key : layout.getControls().keySet()) {
            view.addControl(layout.createControl(key));
        }
        List<String> pluginClasses = new ArrayList<>(layout.getPlugins());
        for (String className : parameter.getCustPlugins()) {
            // a plugin the caller adds from a part not in this build is not loaded
            try {
                FormLayout.load(className);
                pluginClasses.add(className);
            } catch (IllegalArgumentException e) {
                LogFactory.getLog(FormHost.class).info("plugin not in the build: " + className);
            }
        }
        for (String className : pluginClasses) {
            Object plugin = FormLayout.newInstance(FormLayout.load(className));
            if (!(plugin instanceof IFormPlugin)) {
                throw new IllegalArgumentException(className + " is not a form plugin");
            }
            view.addPlugin((IFormPlugin) plugin);
        }
        if (view instanceof ListView) {
            ((ListView) view).initList(layout.getEntity(), layout.getFilterColumns());
        }

        List<IFormPlugin> plugins = view.getPlugins();
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.initialize();
        }
        EventObject e = new EventObject(view);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.registerListener(e);
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            view.cancelOpen();
            return view;
        }
        if (view instanceof ListView && ((ListView) view).getTreeListView() != null) {
            for (IFormPlugin plugin : new ArrayList<>(plugins)) {
                if (plugin instanceof AbstractTreeListPlugin) {
                    ((AbstractTreeListPlugin) plugin).initializeTree(e);
                }
            }
        }
        if (view instanceof BillView && hasPk(parameter) && model.load(((BillShowParameter) parameter).getPkId())) {
            for (IFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.afterLoadData(e);
            }
        } else {
            for (IFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.afterCreateNewData(e);
            }
        }
        if (view instanceof ListView) {
            ((ListView) view).initFilterContainer();
            ((ListView) view).refresh();
        }
        BindingContext context = new BindingContext(model.getDataEntity());
        for (Control control : view.getControls()) {
            control.bindData(context);
        }
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterBindData(e);
        }
        return view;
    }

    private static FormView newView(String kind, FormShowParameter parameter) {
        if (kind != null) {
            switch (kind) {
                case "FormView":
                    return new FormView();
                case "BillView":
                    return new BillView();
                case "ListView":
                    return new ListView();
                case "MobileFormView":
                    return new MobileFormView();
                case "MobileBillView":
                    return new MobileBillView();
                default:
                    throw new IllegalArgumentException("unknown view kind " + kind);
            }
        }
        if (parameter instanceof ListShowParameter) {
            return new ListView();
        }
        if (parameter instanceof MobileBillShowParameter) {
            return new MobileBillView();
        }
        if (parameter instanceof BillShowParameter) {
            return new BillView();
        }
        if (parameter instanceof MobileFormShowParameter) {
            return new MobileFormView();
        }
        return new FormView();
    }

    private static boolean hasPk(FormShowParameter parameter) {
        if (!(parameter instanceof BillShowParameter)) {
            return false;
        }
        Object pk = ((BillShowParameter) parameter).getPkId();
        return pk != null && !"".equals(String.valueOf(pk)) && !"0".equals(String.valueOf(pk));
    }
}

// Stand-in for the host platform's form view: holds its show parameter, a map-backed model, a page
// cache, its plugins and its controls, and records what the plugins ask of the client (forms shown,
// notifications, messages, control properties, client actions) so a caller can read it. The
// caller fires the user's actions with the fire* methods (stand-in internals).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FireFocusEvent;
import kd.bos.form.control.events.InputFocusListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.FormLayout;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;

public class FormView implements IFormView {

    private FormShowParameter showParameter;
    private IDataModel model;
    private final PageCache pageCache = new PageCache();
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Set<String> gettingControls = new HashSet<>();
    private final FormViewPluginProxy pluginProxy = new FormViewPluginProxy(plugins);
    private final ClientActions clientActions = new ClientActions();

    // what the plugins asked of the client
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    private final Map<String, Map<String, Object>> controlProperties = new LinkedHashMap<>();
    private final List<String> sentFormActions = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    // ---- stand-in internals: set up by the form host ----

    /** Stand-in internals: binds the show parameter and the model; the view answers for its page id. */
    public void initialize(FormShowParameter showParameter, IDataModel model) {
        this.showParameter = showParameter;
        this.model = model;
        SessionManager.getCurrent().put(this);
        cacheFormShowParameter();
    }

    /** Stand-in internals: a plugin cancelled the opening: the view is closed before it opened. */
    public void cancelOpen() {
        closed = true;
        SessionManager.getCurrent().remove(getPageId());
    }

    /** Stand-in internals: a control of the form's layout, bound to this view. */
    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    /** Adds a plugin to the view; the plugin is handed this view. */
    @Override
    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    /** Stand-in internals: the plugins, in the order they were added. */
    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** Stand-in internals: the controls of the view (the layout's and those plugins supplied). */
    public List<Control> getControls() {
        return new ArrayList<>(controls.values());
    }

    // ---- the platform's view ----

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type.isInstance(pageCache)) {
            return (T) pageCache;
        }
        if (type.isInstance(clientActions)) {
            return (T) clientActions;
        }
        if (type.isInstance(pluginProxy)) {
            return (T) pluginProxy;
        }
        if (model != null && type.isInstance(model)) {
            return (T) model;
        }
        return null;
    }

    /**
     * The control of the key: the layout's, or one a plugin supplies in onGetControl (every plugin
     * is asked, as the platform does). Null when there is none.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (key == null || !gettingControls.add(key)) {
            return (T) control;
        }
        try {
            OnGetControlArgs args = new OnGetControlArgs(this, key, control);
            for (IFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.onGetControl(args);
            }
            if (args.getControl() != null && args.getControl() != control) {
                control = args.getControl();
                addControl(control);
            }
        } finally {
            gettingControls.remove(key);
        }
        return (T) control;
    }

    @Override
    public IFormView getParentView() {
        String parentPageId = showParameter.getParentPageId();
        return parentPageId == null ? null : SessionManager.getCurrent().getView(parentPageId);
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    /** The application of the page's form: its show parameter's, else the form's business app number. */
    @Override
    public String getServiceAppId(String pageId) {
        IFormView view = getView(pageId);
        if (view == null) {
            return null;
        }
        FormShowParameter p = view.getFormShowParameter();
        if (p.getAppId() != null) {
            return p.getAppId();
        }
        FormConfig config = FormMetadataCache.getFormConfig(p.getFormId());
        return config == null ? null : config.getBizAppNumber();
    }

    /** The root container of the form: every control of the view. */
    public Container getRootControl() {
        Container root = new Container();
        root.setKey(showParameter.getFormId());
        root.setView(this);
        root.getItems().addAll(controls.values());
        return root;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            setControlProperty(key, "visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            setControlProperty(key, "enable", enable);
        }
    }

    /** Enables or disables fields of one entry row. */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            setControlProperty(key, "enable" + "@" + row, enable);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> props) {
        for (Map.Entry<String, Object> e : props.entrySet()) {
            setControlProperty(key, e.getKey(), e.getValue());
        }
    }

    @Override
    public void updateView() {
        // nothing to redraw: the caller reads the model and the control properties
    }

    @Override
    public void updateView(String key) {
        updateView();
    }

    /**
     * Records the form to show and makes this view its parent; a form shown in a container of this
     * view is opened at once (through the form host) when a part ships its layout, any other is
     * not opened.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(getPageId());
        }
        if (parameter.getParentFormId() == null) {
            parameter.setParentFormId(showParameter.getFormId());
        }
        shownForms.add(parameter);
        if (parameter.getOpenStyle().getShowType() == ShowType.InContainer
                && FormLayout.read(parameter.getFormId()) != null) {
            FormHost.open(parameter);
        }
    }

    @Override
    public void showTipNotification(String message) {
        notices.add(new Notice(Notice.TIP, message, null));
    }

    @Override
    public void showTipNotification(String message, Integer duration) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notices.add(new Notice(Notice.ERROR, message, null));
    }

    @Override
    public void showSuccessNotification(String message) {
        notices.add(new Notice(Notice.SUCCESS, message, null));
    }

    @Override
    public void showSuccessNotification(String message, Integer duration) {
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        notices.add(new Notice(Notice.MESSAGE, message, null));
    }

    @Override
    public void showMessage(String message, MessageTypes type, ConfirmCallBackListener callBack) {
        notices.add(new Notice(Notice.MESSAGE, message, callBack));
    }

    @Override
    public void showErrMessage(String detail, String title) {
        notices.add(new Notice(Notice.ERR_MESSAGE, title, null));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        notices.add(new Notice(Notice.CONFIRM, message, callBack));
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        notices.add(new Notice(Notice.FIELD_TIP, fieldTip.getTip(), null));
    }

    @Override
    public void showOperationResult(OperationResult result) {
        notices.add(new Notice(Notice.OPERATION_RESULT, result.getMessage(), null));
    }

    @Override
    public void showOperationResult(OperationResult result, String title) {
        notices.add(new Notice(Notice.OPERATION_RESULT, result.getMessage(), null));
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        clientActions.addAction(command, args);
    }

    /** Asks the client to call back after a delay; recorded as client action "addClientCallBack". */
    @Override
    public void addClientCallBack(String name, int milliseconds) {
        clientActions.addAction("addClientCallBack", new Object[] {name, milliseconds});
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void sendFormAction(IFormView view) {
        sentFormActions.add(view.getPageId());
    }

    /**
     * Keeps the show parameter in the page cache, as JSON of its "FormId" and "CustomParams", as
     * the platform does when the form opens.
     */
    @Override
    public void cacheFormShowParameter() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("FormId", showParameter.getFormId());
        json.put("CustomParams", showParameter.getCustomParams());
        pageCache.put("FormShowParameter", SerializationUtils.toJsonString(json));
    }

    /** Brings the view's page to the front; recorded as client action "activate". */
    @Override
    public void activate() {
        clientActions.addAction("activate", getPageId());
    }

    /** Closes the view unless a plugin cancels it in beforeClosed. */
    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeClosed(e);
        }
        if (e.isCancel()) {
            return;
        }
        closed = true;
        SessionManager.getCurrent().remove(getPageId());
    }

    // ---- stand-in internals: what the plugins asked of the client ----

    /** Stand-in internals: the forms shown, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** Stand-in internals: the notifications and messages shown, in order. */
    public List<Notice> getNotices() {
        return notices;
    }

    /** Stand-in internals: the texts of the notices of a kind (Notice.TIP, Notice.ERROR, ...). */
    public List<String> getNoticeTexts(String kind) {
        List<String> ret = new ArrayList<>();
        for (Notice n : notices) {
            if (n.getKind().equals(kind)) {
                ret.add(n.getMessage());
            }
        }
        return ret;
    }

    /** Stand-in internals: records one property of a control, as the client would apply it. */
    public void setControlProperty(String key, String property, Object value) {
        controlProperties.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(property, value);
    }

    /** Stand-in internals: a property last set on a control ("visible", "enable", "text", ...). */
    public Object getControlProperty(String key, String property) {
        Map<String, Object> props = controlProperties.get(key);
        return props == null ? null : props.get(property);
    }

    /** Stand-in internals: every property set on a control. */
    public Map<String, Object> getControlProperties(String key) {
        return controlProperties.getOrDefault(key, new LinkedHashMap<>());
    }

    /** Stand-in internals: the actions queued for the client (addAction, invokeControlMethod, ...). */
    public ClientActions getClientActions() {
        return clientActions;
    }

    /** Stand-in internals: the page ids whose actions were sent along with this view's. */
    public List<String> getSentFormActions() {
        return sentFormActions;
    }

    /** Stand-in internals: the data returned to the parent. */
    public Object getReturnData() {
        return returnData;
    }

    /** Stand-in internals: whether the view was closed. */
    public boolean isClosed() {
        return closed;
    }

    // ---- stand-in internals: the user's actions, fired by the caller ----

    /** Stand-in internals: the user clicks the control: its click listeners are told. */
    public void fireClick(String key) {
        Control control = requireControl(key);
        EventObject e = new EventObject(control);
        tell(control, ClickListener.class, l -> l.click(e));
    }

    /** Stand-in internals: the user clicks an item of a toolbar (menu, button): its item click listeners are told. */
    public void fireItemClick(String controlKey, String itemKey) {
        Control control = requireControl(controlKey);
        ItemClickEvent e = new ItemClickEvent(control, itemKey);
        tell(control, ItemClickListener.class, l -> l.itemClick(e));
    }

    /** Stand-in internals: the user clicks a hyperlink field of a grid row: its hyperlink listeners are told. */
    public void fireHyperLinkClick(String gridKey, String fieldName, int row) {
        Control control = requireControl(gridKey);
        HyperLinkClickEvent e = new HyperLinkClickEvent(control, fieldName, row);
        tell(control, HyperLinkClickListener.class, l -> l.hyperLinkClick(e));
    }

    /** Stand-in internals: the user puts the cursor in an editor: its focus listeners are told. */
    public void fireInputFocus(String key) {
        Control control = requireControl(key);
        FireFocusEvent e = new FireFocusEvent(control);
        tell(control, InputFocusListener.class, l -> l.inputFocus(e));
    }

    /**
     * Stand-in internals: the user opens the pick list of a base data field (of entity
     * baseEntity): its before-F7 listeners are told and, unless one cancels, the pick list is
     * shown with the filters they added. Returns the event.
     */
    public BeforeF7SelectEvent fireBeforeF7Select(String fieldKey, String baseEntity) {
        Control control = requireControl(fieldKey);
        ListShowParameter list = ShowFormHelper.createShowListForm(baseEntity, false);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(control, () -> fieldKey, list);
        tell(control, BeforeF7SelectListener.class, l -> l.beforeF7Select(e));
        if (!e.isCancel()) {
            if (e.getCustomQFilters() != null) {
                list.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
            }
            showForm(list);
        }
        return e;
    }

    /** Stand-in internals: the user picked the rows in the pick list of a base data field: its after-F7 listeners are told. */
    public void fireAfterF7Select(String fieldKey, ListSelectedRowCollection rows) {
        Control control = requireControl(fieldKey);
        AfterF7SelectEvent e = new AfterF7SelectEvent(control, rows);
        tell(control, AfterF7SelectListener.class, l -> l.afterF7Select(e));
    }

    /**
     * Stand-in internals: the user changes a field (of entry row "row", -1 for a header field):
     * the model takes the new value and every plugin is told, with the old value given.
     */
    public void firePropertyChanged(String key, Object oldValue, Object newValue, int row) {
        if (model instanceof ChangeNotifier) {
            ((ChangeNotifier) model).setValueQuietly(key, newValue, row);
        }
        propertyChanged(key, oldValue, newValue, row);
    }

    /** Stand-in internals: tells every plugin that a field changed, as the model does on setValue. */
    public void propertyChanged(String key, Object oldValue, Object newValue, int row) {
        IDataEntityProperty property = () -> key;
        PropertyChangedArgs e = new PropertyChangedArgs(property,
                new ChangeData[] {new ChangeData(Math.max(row, 0), oldValue, newValue)});
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.propertyChanged(e);
        }
    }

    /** Stand-in internals: tells every plugin that rows were added to an entry, as the model does. */
    public void afterAddRow(String entry, RowDataEntity[] rows) {
        IDataEntityProperty property = () -> entry;
        AfterAddRowEventArgs e = new AfterAddRowEventArgs(property, rows);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterAddRow(e);
        }
    }

    /** Stand-in internals: tells every plugin that rows were deleted from an entry, as the model does. */
    public void afterDeleteRow(String entry) {
        IDataEntityProperty property = () -> entry;
        AfterDeleteRowEventArgs e = new AfterDeleteRowEventArgs(property);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterDeleteRow(e);
        }
    }

    /**
     * Stand-in internals: a form shown from this view closed with the action id: the plugin of
     * the close callback of that shown form is told; when no shown form has the action id, every
     * plugin is told.
     */
    public void fireClosedCallBack(String actionId, Object returnData) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, actionId, returnData);
        IFormPlugin target = null;
        for (FormShowParameter p : shownForms) {
            CloseCallBack cb = p.getCloseCallBack();
            if (cb != null && Objects.equals(actionId, cb.getActionId()) && cb.getPlugin() instanceof IFormPlugin) {
                target = (IFormPlugin) cb.getPlugin();
            }
        }
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (target == null || plugin == target) {
                plugin.closedCallBack(e);
            }
        }
    }

    /**
     * Stand-in internals: the user answers the message box of the callback id: the plugins are
     * told (only those of the listener's class, when it names one).
     */
    public void fireConfirmCallBack(String callBackId, MessageBoxResult result) {
        String className = null;
        for (Notice n : notices) {
            ConfirmCallBackListener l = n.getCallBack();
            if (l != null && Objects.equals(callBackId, l.getCallBackId())) {
                className = l.getClassName();
            }
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (className == null || plugin.getClass().getName().equals(className)) {
                plugin.confirmCallBack(e);
            }
        }
    }

    /** Stand-in internals: the client raises a custom event of a control: every plugin is told. */
    public void fireCustomEvent(String key, String eventName, String eventArgs) {
        pluginProxy.fireCustomEvent(new CustomEventArgs(this, key, eventName, eventArgs));
    }

    /**
     * Stand-in internals: the user runs an operation of the form ("save"): every plugin is told
     * before it runs and, unless one cancels, after it ran, with its result. Null when cancelled.
     */
    public OperationResult fireOperation(String operationKey) {
        if (!"save".equals(operationKey)) {
            throw new IllegalArgumentException("the stand-in runs no operation " + operationKey);
        }
        Save operation = new Save(model);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operation);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) plugin).beforeDoOperation(before);
            }
        }
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = operation.execute();
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operation, result);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) plugin).afterDoOperation(after);
            }
        }
        return result;
    }

    /** Stand-in internals: the control of the key, which the caller's action needs. */
    protected Control requireControl(String key) {
        Control control = getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("form " + showParameter.getFormId() + " has no control " + key);
        }
        return control;
    }

    /** Stand-in internals: tells the control's listeners of a kind. */
    private static <L> void tell(Control control, Class<L> kind, Consumer<L> call) {
        for (L l : control.getListeners(kind)) {
            call.accept(l);
        }
    }

    /** Stand-in internals: a model that can take a value without telling the plugins. */
    public interface ChangeNotifier {

        void setValueQuietly(String key, Object value, int row);
    }

    /** Stand-in internals: one notification or message shown on the client. */
    public static final class Notice {

        public static final String TIP = "tip";
        public static final String ERROR = "error";
        public static final String SUCCESS = "success";
        public static final String MESSAGE = "message";
        public static final String ERR_MESSAGE = "errMessage";
        public static final String CONFIRM = "confirm";
        public static final String FIELD_TIP = "fieldTip";
        public static final String OPERATION_RESULT = "operationResult";

        private final String kind;
        private final String message;
        private final ConfirmCallBackListener callBack;

        public Notice(String kind, String message, ConfirmCallBackListener callBack) {
            this.kind = kind;
            this.message = message;
            this.callBack = callBack;
        }

        public String getKind() {
            return kind;
        }

        public String getMessage() {
            return message;
        }

        public ConfirmCallBackListener getCallBack() {
            return callBack;
        }

        @Override
        public String toString() {
            return kind + ": " + message;
        }
    }

    /**
     * Stand-in internals: the client view proxy of the view, which records the actions queued; a
     * field property set through it is also recorded as a control property of the view.
     */
    public final class ClientActions implements IClientViewProxy {

        private final List<Object[]> actions = new ArrayList<>();

        @Override
        public void addAction(String name, Object param) {
            actions.add(new Object[] {name, param});
        }

        @Override
        public void addAction(String name, Object param, String callBackKey) {
            actions.add(new Object[] {name, param, callBackKey});
        }

        @Override
        public void invokeControlMethod(String key, String methodName, Object... args) {
            actions.add(new Object[] {"invokeControlMethod", key, methodName, args});
        }

        @Override
        public void setFieldProperty(String key, String property, Object value) {
            actions.add(new Object[] {"setFieldProperty", key, property, value});
            setControlProperty(key, property, value);
        }

        /** Each action: its name followed by its arguments, in the order queued. */
        public List<Object[]> getActions() {
            return actions;
        }

        /** The actions of a name ("invokeControlMethod", "setFieldProperty" included). */
        public List<Object[]> getActions(String name) {
            List<Object[]> ret = new ArrayList<>();
            for (Object[] a : actions) {
                if (name.equals(a[0])) {
                    ret.add(a);
                }
            }
            return ret;
        }
    }
}

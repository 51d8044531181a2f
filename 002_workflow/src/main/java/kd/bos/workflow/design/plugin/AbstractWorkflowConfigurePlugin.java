package kd.bos.workflow.design.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.component.WorkflowDesigner;
import kd.bos.workflow.design.plugin.model.Directive;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * Base of the plugins of a designer's configure panels. A panel edits the settings of one cell of
 * the graph that the designer page (the panel's parent view) keeps in its page cache
 * ("modelJson"); the panel's show parameter names the cell ("itemId"), the kind of model
 * ("modelType") and the kind of the cell ("stencilType").
 * <p>
 * The panel's fields are bound to the cell's settings by the panel's property map, the resource
 * "designer/&lt;formId&gt;.json": "fields" maps a field to the path of its setting ("expireModel.expireTime"),
 * and "entries" maps an entry to the path of a list setting ("path") and the names of its
 * elements' settings ("fields"), which the entry's fields "&lt;entry&gt;_&lt;name&gt;" edit, one element per row.
 * Opening the panel fills the bound fields; a changed bound field changes its setting, except the
 * fields the plugin handles itself (exclusive properties). A changed setting is kept in the
 * designer page's cache and shown by its designer control ("designer").
 */
public abstract class AbstractWorkflowConfigurePlugin extends AbstractWorkflowPlugin {

    /**
     * Page cache key of the designer page under which the whole graph JSON is kept; saveGraph
     * rewrites it after every change.
     */
    protected static final String MODEL_JSON = "modelJson";
    private static final String DESIGNER = "designer";
    private static final String CHILD_SHAPES = "childShapes";
    private static final String RESOURCE_ID = "resourceId";
    private static final String PROPERTIES = "properties";

    protected Log log = LogFactory.getLog(getClass());

    protected String itemId;
    protected String modelType;
    protected String stencilType;

    private final Set<String> exclusiveProperties = new HashSet<>();
    private final Map<String, String> fieldPaths = new LinkedHashMap<>();
    private final Map<String, String> entryPaths = new LinkedHashMap<>();
    private final Map<String, List<String>> entryFields = new LinkedHashMap<>();
    /**
     * Parsed from the page cache on first use and kept. Later changes that others make to the
     * cache are not seen by this panel.
     */
    private JSONObject graph;
    /**
     * While above zero, field changes and row adds or deletes are treated as loading and not
     * written back. Each beginInit needs one initComplete.
     */
    private int initDepth;

    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter parameter = getView().getFormShowParameter();
        itemId = (String) parameter.getCustomParam("itemId");
        modelType = (String) parameter.getCustomParam("modelType");
        stencilType = (String) parameter.getCustomParam("stencilType");
        // The property map must be read here, before afterCreateNewData fills the fields from it.
        readPropertyMap(parameter.getFormId());
    }

    /**
     * The fields the plugin handles itself: their changes do not change a setting by the map.
     */
    protected void addExclusiveProperty(String... keys) {
        exclusiveProperties.addAll(Arrays.asList(keys));
    }

    /**
     * Fills the bound fields from the cell's settings; what the panel sets while it opens is no
     * edit of the user, until afterBindData.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without this, every setValue below would fire propertyChanged and write the loaded value
        // straight back to the graph and the designer. The matching initComplete is in
        // afterBindData, so a subclass overriding afterBindData has to call super.
        beginInit();
        JSONObject properties = getCellProperties();
        for (Map.Entry<String, String> field : fieldPaths.entrySet()) {
            Object value = DesignerModelUtil.getProperty(properties, field.getValue());
            // A setting that is missing or null leaves the field at its default. Exclusive fields
            // are never filled here.
            if (value != null && !exclusiveProperties.contains(field.getKey())) {
                getModel().setValue(field.getKey(), value);
            }
        }
        for (Map.Entry<String, String> entry : entryPaths.entrySet()) {
            Object list = DesignerModelUtil.getProperty(properties, entry.getValue());
            // A setting that is not a list leaves the entry's rows as they are.
            if (list instanceof List) {
                loadEntry(entry.getKey(), (List<?>) list);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initComplete(AbstractWorkflowConfigurePlugin.class);
    }

    /**
     * From here on values set on the panel are its initialisation, not the user's edits.
     */
    protected void beginInit() {
        initDepth++;
    }

    /**
     * Ends an initialisation begun by beginInit (of the class named).
     */
    protected void initComplete(Class<?> plugin) {
        // Keeps the depth from going below zero when initComplete is called more often than
        // beginInit.
        if (initDepth > 0) {
            initDepth--;
        }
        log.debug(String.format("%s init complete, depth %s", plugin.getSimpleName(), initDepth));
    }

    protected void showInitErrorMessage(Exception e) {
        log.error(WfUtils.getExceptionStacktrace(e));
        getView().showErrorNotification(String.format(ResManager.loadKDString("配置面板初始化失败，原因：%s",
                "AbstractWorkflowConfigurePlugin_1", "bos-wf-formplugin", new Object[0]), e.getMessage()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (initDepth > 0) {
            return;
        }
        // Only the first change of the set is used.
        ChangeData change = e.getChangeSet()[0];
        propertyChanged(e.getProperty().getName(), change.getNewValue(), change.getOldValue(), change.getRowIndex());
    }

    /**
     * A field changed: a bound field that the plugin does not handle itself changes its setting
     * (a field of a bound entry, the entry's list).
     */
    protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
        if (exclusiveProperties.contains(propName)) {
            return;
        }
        // Entry fields are checked before plain fields. A change in one row rewrites the whole
        // list from all rows.
        String entry = entryOf(propName);
        if (entry != null) {
            saveEntry(entry);
        } else if (fieldPaths.containsKey(propName)) {
            setProperty(propName, newValue);
            // Only the field "name" also updates the label the designer shows.
            updateCellNameForPage(propName, newValue);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        saveBoundEntry(e.getEntryProp().getName());
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        saveBoundEntry(e.getEntryProp().getName());
    }

    /**
     * Rows of a bound entry were added or deleted by the user: the entry's list changes.
     */
    private void saveBoundEntry(String entry) {
        // Rows created by loadEntry while loading are not saved back.
        if (entryPaths.containsKey(entry) && initDepth == 0) {
            saveEntry(entry);
        }
    }

    /**
     * The name shown on the cell changed: the designer shows it.
     */
    protected void updateCellNameForPage(String name, Object value) {
        if ("name".equals(name)) {
            tellDesigner(new Directive(getView(), itemId, "label", name, value));
        }
    }

    /**
     * What an entry's field shows of a setting of a list element: the setting itself.
     */
    protected Object getEntryFieldShowValue(String property, Object value) {
        return value;
    }

    /**
     * The setting a list element takes from an entry's field of a row: the field's value.
     */
    protected Object getGridCellVal(String name, DynamicObject dynObj) {
        return dynObj.get(name);
    }

    /**
     * The settings of the cell (changes to them are kept by setProperty).
     */
    protected JSONObject getCellProperties() {
        JSONObject cell = getCell(itemId);
        if (cell == null) {
            // This object is not attached to the graph, so settings put on it are not kept.
            return new JSONObject(true);
        }
        // A missing settings object is attached to the cell so that later edits land in the graph.
        if (cell.getJSONObject(PROPERTIES) == null) {
            cell.put(PROPERTIES, new JSONObject(true));
        }
        return cell.getJSONObject(PROPERTIES);
    }

    /**
     * The settings of the process.
     */
    protected JSONObject getProcessProperties() {
        JSONObject props = getGraph().getJSONObject(PROPERTIES);
        // As with the cell, a missing object is returned detached and edits to it are lost.
        return props == null ? new JSONObject(true) : props;
    }

    /**
     * The graph JSON as the panel holds it.
     */
    protected String getModelJsonString() {
        return getGraph().toJSONString();
    }

    protected String getModelType() {
        return modelType;
    }

    /**
     * The cell of the panel.
     */
    protected GraphCell getGraphCell() {
        return getGraphCell(itemId);
    }

    /**
     * The cell of the id; null when the graph has none.
     */
    protected GraphCell getGraphCell(String resourceId) {
        JSONObject cell = getCell(resourceId);
        // toJavaObject builds a new object, so changes to the GraphCell do not reach the graph.
        return cell == null ? null : cell.toJavaObject(GraphCell.class);
    }

    /**
     * What the designer page keeps in its page cache under the key.
     */
    protected String getIdeViewPageCacheData(String key) {
        IFormView ideView = getIdeView();
        return ideView == null ? null : ideView.getPageCache().get(key);
    }

    /**
     * Sets the setting the field (or name) stands for; null removes it.
     */
    protected void setProperty(String name, Object value) {
        setProperty(getCellProperties(), pathOf(name), value);
    }

    /**
     * Sets the settings of the name, as setProperty does.
     */
    protected void setProperties(String name, Object value) {
        setProperty(name, value);
    }

    /**
     * Sets the setting at the path of the cell's settings; null removes it.
     */
    protected void setProperty(JSONObject properties, String path, Object value) {
        // "expireModel.expireTime" gives ["expireModel", "expireTime"]. Every step but the last is
        // created as an object, replacing any non-object value found there.
        String[] names = path.split("\\.");
        JSONObject parent = properties;
        for (int i = 0; i < names.length - 1; i++) {
            if (!(parent.get(names[i]) instanceof JSONObject)) {
                parent.put(names[i], new JSONObject(true));
            }
            parent = parent.getJSONObject(names[i]);
        }
        if (value == null) {
            parent.remove(names[names.length - 1]);
        } else {
            // toJSON turns beans and collections into JSONObject and JSONArray, so the graph stays
            // plain JSON.
            parent.put(names[names.length - 1], JSON.toJSON(value));
        }
        // The graph is saved before the designer is told. The directive's group is the first path
        // step, for example "expireModel", and its property is the full path.
        saveGraph();
        tellDesigner(new Directive(getView(), itemId, names[0], path, value));
    }

    /**
     * Removes the setting the field (or name) stands for.
     */
    protected void deleteProperty(String name) {
        setProperty(name, null);
    }

    /**
     * Removes the setting at the path of the settings of the cell of the id.
     */
    protected void deleteProperties(String resourceId, String path) {
        // Unlike setProperty, no step is created. If a step is missing, nothing is removed,
        // nothing is saved and the designer is not told.
        JSONObject cell = getCell(resourceId);
        Object parent = cell == null ? null : cell.getJSONObject(PROPERTIES);
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length - 1 && parent instanceof JSONObject; i++) {
            parent = ((JSONObject) parent).get(names[i]);
        }
        if (parent instanceof JSONObject) {
            ((JSONObject) parent).remove(names[names.length - 1]);
            saveGraph();
        }
    }

    /**
     * Shows a form in a modal window with the parameters; it comes back under the action id.
     */
    protected void showForm(String actionId, String formId, Map<String, Object> params) {
        // The parameter order (actionId, formId) differs from the base class's showForm(formId,
        // actionId, ...). Both are Strings, so swapped arguments still compile. No caption is set.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(params);
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        showForm(parameter);
    }

    private IFormView getIdeView() {
        return getView().getParentView();
    }

    private JSONObject getGraph() {
        if (graph == null) {
            String json = getIdeViewPageCacheData(MODEL_JSON);
            // OrderedField keeps the key order, so the JSON written back by saveGraph keeps the
            // order it was read in. An empty cache gives an empty graph, in which no cell is
            // found.
            graph = WfUtils.isEmpty(json) ? new JSONObject(true) : JSON.parseObject(json, Feature.OrderedField);
        }
        return graph;
    }

    private JSONObject getCell(String resourceId) {
        JSONArray shapes = getGraph().getJSONArray(CHILD_SHAPES);
        // Only the top-level childShapes are searched, and the first cell with the id wins. A null
        // id or a graph without childShapes gives null.
        for (int i = 0; resourceId != null && shapes != null && i < shapes.size(); i++) {
            if (resourceId.equals(shapes.getJSONObject(i).getString(RESOURCE_ID))) {
                return shapes.getJSONObject(i);
            }
        }
        return null;
    }

    private void saveGraph() {
        IFormView ideView = getIdeView();
        // Without a parent view, changes live only in this panel's graph.
        if (ideView != null) {
            ideView.getPageCache().put(MODEL_JSON, getGraph().toJSONString());
        }
    }

    private void tellDesigner(Directive directive) {
        IFormView ideView = getIdeView();
        WorkflowDesigner designer = ideView == null ? null : ideView.getControl(DESIGNER);
        if (designer != null) {
            designer.updateProperty(directive);
        }
    }

    private String pathOf(String name) {
        return fieldPaths.getOrDefault(name, name);
    }

    private String entryOf(String field) {
        for (String entry : entryPaths.keySet()) {
            // Both "conds_x" and "sv_conds_x" belong to entry "conds". When entry names share a
            // prefix, the first entry in map order claims the field.
            if (field.startsWith(entry + "_") || field.startsWith("sv_" + entry + "_")) {
                return entry;
            }
        }
        return null;
    }

    /**
     * One row per list element; a setting that is an object goes to its field as JSON, and its
     * shown value to the field "sv_&lt;entry&gt;_&lt;name&gt;".
     */
    private void loadEntry(String entry, List<?> list) {
        // Existing rows are cleared first so a reload does not duplicate them. A count of 3
        // deletes rows {0, 1, 2}.
        getModel().deleteEntryRows(entry, rowsOf(getModel().getEntryRowCount(entry)));
        for (Object element : list) {
            // Elements that are not objects get no row. saveEntry rebuilds the list from rows
            // only, so such elements do not survive the next save.
            if (!(element instanceof Map)) {
                continue;
            }
            int row = getModel().batchCreateNewEntryRow(entry, 1)[0];
            for (String name : entryFields.get(entry)) {
                Object value = ((Map<?, ?>) element).get(name);
                if (value == null) {
                    continue;
                }
                // An object setting is held as its JSON text. saveEntry parses it back only for
                // names that store an object in the current list.
                getModel().setValue(entry + "_" + name, value instanceof Map ? JSON.toJSONString(value) : value, row);
                Object shown = getEntryFieldShowValue(name, value);
                // This is a reference comparison: the shown field is written only when
                // getEntryFieldShowValue returns a different object.
                if (shown != value) {
                    getModel().setValue("sv_" + entry + "_" + name, shown, row);
                }
            }
        }
    }

    private void saveEntry(String entry) {
        JSONArray list = new JSONArray();
        // Taken from the list as currently stored, before it is replaced below.
        Set<String> objectNames = objectSettingNames(
                DesignerModelUtil.getProperty(getCellProperties(), entryPaths.get(entry)));
        DynamicObjectCollection rows = getModel().getEntryEntity(entry);
        for (DynamicObject row : rows) {
            JSONObject element = new JSONObject(true);
            for (String name : entryFields.get(entry)) {
                Object value = getGridCellVal(entry + "_" + name, row);
                if (value instanceof String && objectNames.contains(name)) {
                    value = JSON.parseObject((String) value, Feature.OrderedField);
                }
                // An empty field drops its setting, and a row with no values becomes {}.
                if (value != null) {
                    element.put(name, JSON.toJSON(value));
                }
            }
            list.add(element);
        }
        // The whole list is replaced, not merged row by row.
        setProperty(getCellProperties(), entryPaths.get(entry), list);
    }

    private static Set<String> objectSettingNames(Object list) {
        Set<String> names = new HashSet<>();
        if (list instanceof List) {
            for (Object element : (List<?>) list) {
                if (element instanceof Map) {
                    for (Map.Entry<?, ?> setting : ((Map<?, ?>) element).entrySet()) {
                        if (setting.getValue() instanceof Map) {
                            names.add(String.valueOf(setting.getKey()));
                        }
                    }
                }
            }
        }
        return names;
    }

    private static int[] rowsOf(int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = i;
        }
        return rows;
    }

    private void readPropertyMap(String formId) {
        // Looked up through the concrete plugin's class loader. With no resource, all maps stay
        // empty and the panel binds no field.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("designer/" + formId + ".json")) {
            if (in == null) {
                return;
            }
            JSONObject map = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            JSONObject fields = map.getJSONObject("fields");
            if (fields != null) {
                for (String key : fields.keySet()) {
                    fieldPaths.put(key, fields.getString(key));
                }
            }
            JSONObject entries = map.getJSONObject("entries");
            if (entries != null) {
                for (String key : entries.keySet()) {
                    JSONObject entry = entries.getJSONObject(key);
                    entryPaths.put(key, entry.getString("path"));
                    // Each entry needs both "path" and "fields".
                    entryFields.put(key, entry.getJSONArray("fields").toJavaList(String.class));
                }
            }
        } catch (IOException e) {
            // Reading errors become unchecked and fail initialize.
            throw new IllegalStateException("cannot read the property map of " + formId, e);
        }
    }
}

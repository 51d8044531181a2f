// Stand-in internals, not a platform class: the layout of a form, read from the class path
// resource "forms/<formId>.json" that the part holding the form's plugin ships. Format:
//
//   {
//     "formId":   "wf_example",                       the form (same as the file name)
//     "view":     "BillView",                         optional: FormView, BillView, ListView,
//                                                     MobileFormView or MobileBillView; by default
//                                                     the kind of the show parameter decides
//     "entity":   "wf_example",                       optional: the entity number of the model's
//                                                     data (a bill is loaded from the store under
//                                                     it); default: the form id
//     "plugins":  ["kd.bos.workflow.x.SomePlugin"],   plugin classes, in order (no-arg constructors)
//     "controls": {"btnok": "Button",                 control key -> type: a simple name of a
//                  "entryentity": "EntryGrid",        platform control (kd.bos.form.control,
//                  "designer": "kd.bos.workflow.component.WorkflowDesigner"}
//                                                     .container, .field, .cardentry, kd.bos.list,
//                                                     kd.bos.ext.form.control) or a class name
//     "entities": {"entryentity": ["field1", "field2:text"]}
//                                                     entry key -> its fields; any other field key
//                                                     is a header field; a field written
//                                                     "key:text" is a text field, which holds the
//                                                     text of any value set; "key:multilang" a
//                                                     multi-language field, which holds a text set
//                                                     as the current language's; "key:basedata:bos_user"
//                                                     a base data field, which holds the row of
//                                                     the primary key set; "key:long" a long field
//     "fields": ["manager:basedata:bos_user"]         header fields that have a type (optional),
//                                                     written as entry fields are
//     "filterColumns": ["billno"],                    a list's common filter columns (optional)
//     "defaults": {"combofield": "a"}                 the fields' default values (optional)
//   }
//
// Only "plugins" is required; a layout names just the controls its plugins look up.
package kd.bos.mvc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;

public final class FormLayout {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
        "kd.bos.form.field.", "kd.bos.form.cardentry.", "kd.bos.list.", "kd.bos.ext.form.control."};

    private final String formId;
    private final String view;
    private final String entity;
    private final List<String> plugins = new ArrayList<>();
    private final Map<String, String> controls = new LinkedHashMap<>();
    private final Map<String, List<String>> entities = new LinkedHashMap<>();
    private final Map<String, String> fieldTypes = new LinkedHashMap<>();
    private final List<String> filterColumns = new ArrayList<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();

    private FormLayout(String formId, JSONObject json) {
        this.formId = formId;
        this.view = json.getString("view");
        this.entity = json.getString("entity") != null ? json.getString("entity") : formId;
        JSONArray ps = json.getJSONArray("plugins");
        if (ps != null) {
            for (Object p : ps) {
                plugins.add(String.valueOf(p));
            }
        }
        JSONObject cs = json.getJSONObject("controls");
        if (cs != null) {
            for (String key : cs.keySet()) {
                controls.put(key, cs.getString(key));
            }
        }
        JSONObject es = json.getJSONObject("entities");
        if (es != null) {
            for (String key : es.keySet()) {
                List<String> fields = new ArrayList<>();
                for (Object f : es.getJSONArray(key)) {
                    String[] nameAndType = String.valueOf(f).split(":", 2);
                    fields.add(nameAndType[0]);
                    if (nameAndType.length > 1) {
                        fieldTypes.put(nameAndType[0], nameAndType[1]);
                    }
                }
                entities.put(key, fields);
            }
        }
        JSONArray hfs = json.getJSONArray("fields");
        if (hfs != null) {
            for (Object f : hfs) {
                String[] nameAndType = String.valueOf(f).split(":", 2);
                if (nameAndType.length > 1) {
                    fieldTypes.put(nameAndType[0], nameAndType[1]);
                }
            }
        }
        JSONArray fcs = json.getJSONArray("filterColumns");
        if (fcs != null) {
            for (Object f : fcs) {
                filterColumns.add(String.valueOf(f));
            }
        }
        JSONObject ds = json.getJSONObject("defaults");
        if (ds != null) {
            defaults.putAll(ds);
        }
    }

    /** The layout of the form, or null when no part ships one. */
    public static FormLayout read(String formId) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = FormLayout.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                return null;
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new FormLayout(formId, JSON.parseObject(text));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read layout of form " + formId, e);
        }
    }

    public String getFormId() {
        return formId;
    }

    /** The view kind named by the layout, or null. */
    public String getView() {
        return view;
    }

    public String getEntity() {
        return entity;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    /** Control key to type, as written. */
    public Map<String, String> getControls() {
        return controls;
    }

    /** Entry key to its field keys. */
    public Map<String, List<String>> getEntities() {
        return entities;
    }

    /** Field key to its type, for the fields the layout gives one ("text", "multilang", "long", "basedata:<entity>"). */
    public Map<String, String> getFieldTypes() {
        return fieldTypes;
    }

    /** The fields of a list's common filter columns. */
    public List<String> getFilterColumns() {
        return filterColumns;
    }

    /** The fields' default values, by field key. */
    public Map<String, Object> getDefaults() {
        return defaults;
    }

    /** A new control of the key, of the type the layout names. */
    public Control createControl(String key) {
        String type = controls.get(key);
        Control control = (Control) newInstance(controlClass(type));
        control.setKey(key);
        return control;
    }

    private static Class<?> controlClass(String type) {
        if (type.contains(".")) {
            return load(type);
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return Class.forName(pkg + type);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new IllegalArgumentException("unknown control type " + type);
    }

    /** Stand-in internals: a class of the class path by name. */
    static Class<?> load(String className) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            return Class.forName(className, true, loader != null ? loader : FormLayout.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("unknown class " + className, e);
        }
    }

    /** Stand-in internals: a new instance by the no-arg constructor. */
    static Object newInstance(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }
}

// Stand-in internals, not a platform class: the data model of a form view, over one map-backed
// DynamicObject. Fields named in an entry of the layout live in that entry's rows (each entry has
// a current row, the last one created or set); every other key is a header field. A text field
// holds the text of the value set, a multi-language field a text as the current language's and a
// base data field the row of the primary key set, a long field the number (as the platform converts
// a value to its field's type). A value set
// that differs from the one held is told to the view's plugins (propertyChanged), and so are new
// and deleted entry rows (afterAddRow, afterDeleteRow), as the platform does.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

public class MapDataModel implements IBillModel, FormView.ChangeNotifier {

    private final String entity;
    private final Map<String, String> entryOfField = new HashMap<>();
    private final Map<String, Integer> currentRows = new LinkedHashMap<>();
    private final Map<String, String> fieldTypes = new HashMap<>();
    private final FormView view;
    private DynamicObject data;

    public MapDataModel(String entity, Map<String, List<String>> entries, FormView view) {
        this.entity = entity;
        this.view = view;
        for (Map.Entry<String, List<String>> e : entries.entrySet()) {
            currentRows.put(e.getKey(), -1);
            for (String field : e.getValue()) {
                entryOfField.put(field, e.getKey());
            }
        }
        this.data = DataStore.newObject(entity);
    }

    /** Stand-in internals: the types of the fields that have one ("text", "multilang", "long", "basedata:<entity>"). */
    public void setFieldTypes(Map<String, String> types) {
        fieldTypes.putAll(types);
    }

    /** Loads the entity of the primary key from the store; false when the store has none. */
    public boolean load(Object pk) {
        DynamicObject obj = DataStore.get(entity, pk);
        if (obj == null) {
            return false;
        }
        data = obj;
        for (String entry : currentRows.keySet()) {
            currentRows.put(entry, getEntryRowCount(entry) > 0 ? 0 : -1);
        }
        return true;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOfField.get(key);
        if (entry == null && currentRows.containsKey(key)) {
            // the value of an entry (or of a field of many rows, as an attachment panel) is its rows
            return getEntryEntity(key);
        }
        if (entry == null) {
            return data.get(key);
        }
        return getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOfField.get(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObject rowObj = getEntryRowEntity(entry, row);
        return rowObj == null ? null : rowObj.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOfField.get(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        value = typed(key, value);
        Object old = getValue(key, row);
        setValueQuietly(key, value, row);
        if (!Objects.equals(old, value) && view != null) {
            view.propertyChanged(key, old, value, row);
        }
    }

    @Override
    public void setValueQuietly(String key, Object value, int row) {
        value = typed(key, value);
        String entry = entryOfField.get(key);
        if (entry == null) {
            data.set(key, value);
        } else {
            DynamicObject rowObj = getEntryRowEntity(entry, row);
            if (rowObj == null) {
                throw new IndexOutOfBoundsException("entry " + entry + " has no row " + row);
            }
            rowObj.set(key, value);
            currentRows.put(entry, row);
        }
    }

    /**
     * The value as the field holds it: the text of it for a text field; for a multi-language
     * field, a text becomes the text of the current language; for a base data field
     * ("basedata:<entity>"), the row of the entity whose primary key the value is (null when the
     * store has none).
     */
    private Object typed(String key, Object value) {
        String type = fieldTypes.get(key);
        if (value == null || type == null) {
            return value;
        }
        if (type.startsWith("basedata:") && !(value instanceof DynamicObject)) {
            return "".equals(value) ? null : DataStore.get(type.substring("basedata:".length()), value);
        }
        if (value instanceof String && "multilang".equals(type)) {
            return new LocaleString((String) value);
        }
        if ("long".equals(type)) {
            return Long.valueOf(String.valueOf(value));
        }
        return "text".equals(type) ? String.valueOf(value) : value;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    /** The entity of the key from the store; an empty one holding just the key when the store has none. */
    @Override
    public DynamicObject loadReferenceData(MainEntityType type, Object pk) {
        DynamicObject obj = DataStore.get(type.getName(), pk);
        if (obj == null) {
            obj = new DynamicObject(type);
            obj.set("id", pk);
        }
        return obj;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public Object getPKValue() {
        return data.getPkValue();
    }

    @Override
    public void createNewData() {
        data = DataStore.newObject(entity);
        for (String entry : currentRows.keySet()) {
            currentRows.put(entry, -1);
        }
    }

    @Override
    public void setDataChanged(boolean changed) {
        // changes are not tracked here
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row == null ? (getEntryRowCount(entryKey) > 0 ? 0 : -1) : row;
    }

    /** Whether the layout names the entry. */
    public boolean hasEntry(String entryKey) {
        return currentRows.containsKey(entryKey);
    }

    /** Stand-in internals: makes a row the entry's current one, as the user's focus does. */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] created = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            added[i] = new RowDataEntity(rows.size(), rows.addNew());
            created[i] = rows.size() - 1;
        }
        if (count > 0) {
            currentRows.put(entryKey, created[count - 1]);
        }
        if (count > 0 && view != null) {
            view.afterAddRow(entryKey, added);
        }
        return created;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection coll = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        List<DynamicObject> removed = new ArrayList<>();
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < coll.size()) {
                removed.add(coll.remove(sorted[i]));
            }
        }
        currentRows.put(entryKey, coll.isEmpty() ? -1 : 0);
        if (!removed.isEmpty() && view != null) {
            view.afterDeleteRow(entryKey);
        }
    }
}

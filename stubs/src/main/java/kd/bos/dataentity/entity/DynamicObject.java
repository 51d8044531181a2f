// Stand-in for the host platform's data entity: property values kept in a map, keyed by property
// name, with the entity type that names the entity.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    /** Stand-in internals: the names of the properties that hold a value. */
    public Set<String> getPropertyNames() {
        return values.keySet();
    }

    /** The property's value; a dotted name such as "org.id" goes through the referenced entities. */
    public Object get(String name) {
        if (!values.containsKey(name) && name.indexOf('.') > 0) {
            return kd.bos.orm.DataStore.value(this, name);
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : String.valueOf(v);
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || "".equals(v) ? 0L : Long.parseLong(String.valueOf(v).trim());
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return v == null || "".equals(v) ? 0 : Integer.parseInt(String.valueOf(v).trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v)));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** The entry rows under the name; an empty collection is created on first read. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            v = new DynamicObjectCollection(new DynamicObjectType(name), this);
            set(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    /** A text value as a multi-language text; a plain string is taken as the current language's. */
    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString ls = new LocaleString();
        if (v != null) {
            ls.setLocaleValue(String.valueOf(v));
        }
        set(name, ls);
        return ls;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}

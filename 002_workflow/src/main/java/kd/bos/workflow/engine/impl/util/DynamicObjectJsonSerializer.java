package kd.bos.workflow.engine.impl.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Bills as JSON objects: a field per key; an entry as a list of row objects.
 */
public class DynamicObjectJsonSerializer {

    private DynamicObjectJsonSerializer() {
    }

    /**
     * A new bill of the entity with the fields of the JSON object.
     */
    public static DynamicObject parseDynamicObjectJson(String json, String entityNumber) {
        // A new object of the entity; nothing is loaded, and only the JSON's fields are set.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        fill(bill, JSON.parseObject(json));
        return bill;
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        for (Map.Entry<String, Object> field : json.entrySet()) {
            // An array fills the entry of that key with one new row per object. Items that are not
            // objects are skipped, and rows are appended after any the entry has.
            if (field.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(field.getKey());
                for (Object row : (JSONArray) field.getValue()) {
                    if (row instanceof JSONObject) {
                        fill(rows.addNew(), (JSONObject) row);
                    }
                }
            } else if (field.getValue() instanceof JSONObject) {
                // The cast is unchecked: an object under a key that is no complex property throws
                // ClassCastException.
                DynamicComplexProperty prop = (DynamicComplexProperty) obj.getDynamicObjectType().getProperty(field.getKey());
                DynamicObject ref = new DynamicObject(prop.getDynamicComplexPropertyType());
                fill(ref, (JSONObject) field.getValue());
                obj.set(field.getKey(), ref);
            } else {
                // Scalars are set as fastjson parsed them, e.g. 5 as Integer or 1.5 as BigDecimal,
                // with no conversion to the field's type.
                obj.set(field.getKey(), field.getValue());
            }
        }
    }

    /**
     * The bill as a JSON object, as parseDynamicObjectJson reads it: a field per key, an entry as
     * a list of row objects, a referenced object as an object of its fields.
     */
    public static String convertDynamicObjectToJson(DynamicObject bill) {
        return toJson(bill).toJSONString();
    }

    private static JSONObject toJson(DynamicObject obj) {
        // Ordered, so the keys follow the object's property order.
        JSONObject json = new JSONObject(true);
        for (String name : obj.getPropertyNames()) {
            Object value = obj.get(name);
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toJson(row));
                }
                json.put(name, rows);
            } else if (value instanceof DynamicObject) {
                json.put(name, toJson((DynamicObject) value));
            } else {
                // Other values go in as they are, and fastjson decides their JSON form.
                json.put(name, value);
            }
        }
        return json;
    }
}

// Stand-in for the host platform's JSON serializer of data entities: a map-backed entity to JSON
// text, its type under "_Type_", referenced entities and entry rows written within it.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public class DcJsonSerializer {

    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    /** The entity as JSON text; the option is not used here. */
    public String serializeToString(DynamicObject dataEntity, Object option) {
        return JSON.toJSONString(toMap(dataEntity), SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect);
    }

    private Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("_Type_", obj.getDynamicObjectType() == null ? null : obj.getDynamicObjectType().getName());
        for (String name : obj.getPropertyNames()) {
            Object value = obj.get(name);
            if (value != null || binder.isSerializeDefaultValue()) {
                map.put(name, toJson(value));
            }
        }
        return map;
    }

    private Object toJson(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(toMap(row));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            return toMap((DynamicObject) value);
        }
        if (value instanceof ILocaleString && value instanceof Map) {
            return new LinkedHashMap<>((Map<?, ?>) value);
        }
        return value;
    }
}

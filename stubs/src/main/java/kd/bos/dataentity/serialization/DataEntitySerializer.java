// Stand-in for the host platform's data entity serializer: a plain entity object to JSON text and
// back, through its bean properties, with the Java types of its values kept; the type names the
// object's class.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntitySerializer {

    private DataEntitySerializer() {
    }

    public static String serializerToString(Object dataEntity, DataEntitySerializerOption option) {
        return JSON.toJSONString(dataEntity, SerializerFeature.WriteClassName);
    }

    public static Object deSerializerFromString(String text, IDataEntityType dataEntityType) {
        try {
            return JSON.parseObject(text, Class.forName(dataEntityType.getName()));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class " + dataEntityType.getName(), e);
        }
    }
}

package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.calculator.RoleDimension;

/**
 * The dimensions of workflow roles. A role's dimension setting is JSON: whether its rows have an
 * organization ("isOrgFieldEnable") and its dimensions ("dimensions": each a slot "index" and an
 * "entityNumber").
 */
public class WfRoleDimensionUtil {

    private WfRoleDimensionUtil() {
    }

    /**
     * The setting: "isOrgFieldEnable" (null when the setting does not say) and "dimensions", the
     * list of RoleDimension.
     */
    public static Map<String, Object> getDimensionInfos(String roleDimension) {
        // The setting must be a JSON object.
        JSONObject json = JSON.parseObject(roleDimension);
        Map<String, Object> infos = new HashMap<>();
        // Kept boxed, so a missing key (null) stays apart from false.
        infos.put("isOrgFieldEnable", json.getBoolean("isOrgFieldEnable"));
        List<RoleDimension> dimensions = new ArrayList<>();
        JSONArray items = json.getJSONArray("dimensions");
        // A setting without "dimensions" gives an empty list, not null.
        for (int i = 0; items != null && i < items.size(); i++) {
            // Each item maps by its keys onto RoleDimension's setters, e.g.
            // {"index":"dimension2","entityNumber":"bos_user"}.
            dimensions.add(items.getJSONObject(i).toJavaObject(RoleDimension.class));
        }
        infos.put("dimensions", dimensions);
        return infos;
    }

    /**
     * An empty object of the entity, which tells its type; null when the entity no longer exists.
     */
    public static DynamicObject getObjectType(String entityNumber) {
        // Checked first, so a removed entity gives null and never reaches newDynamicObject.
        if (!QueryServiceHelper.exists("bos_formmeta", new QFilter[] { new QFilter("number", "=", entityNumber) })) {
            return null;
        }
        // The object is created, not loaded, so it holds no data of any stored bill.
        return BusinessDataServiceHelper.newDynamicObject(entityNumber);
    }
}

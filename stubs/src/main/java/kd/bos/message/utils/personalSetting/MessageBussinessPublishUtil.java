// Stand-in for the host platform's publisher of business messages to the message centre: a
// published message is stored as a "msg_bizmessage" row (type, data as JSON, createdate).
package kd.bos.message.utils.personalSetting;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MessageBussinessPublishUtil {

    private MessageBussinessPublishUtil() {
    }

    public static void publishBizMessage(MessageBussinessInfo info) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("msg_bizmessage");
        row.set("type", info.getType());
        row.set("data", SerializationUtils.toJsonString(info.getData()));
        row.set("createdate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {row});
    }
}

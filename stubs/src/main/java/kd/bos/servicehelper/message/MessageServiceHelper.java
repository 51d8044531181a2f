// Stand-in for the host platform's message centre: a message sent to its receivers is kept as one
// "msg_message" row per receiver ("receiverid", and the message's properties as given: "title",
// "content", "contenturl", "senderid", "type", ...), so a caller can read what was sent.
package kd.bos.servicehelper.message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class MessageServiceHelper {

    private MessageServiceHelper() {
    }

    /** Sends the message to each receiver; returns the ids of the kept rows. */
    public static List<Long> sendMessage(Map<String, Object> message, List<Long> receiverIds) {
        List<Long> ids = new ArrayList<>();
        Date now = new Date();
        for (Long receiverId : receiverIds) {
            DynamicObject row = DataStore.newObject("msg_message");
            for (Map.Entry<String, Object> entry : message.entrySet()) {
                row.set(entry.getKey(), entry.getValue());
            }
            row.set("receiverid", receiverId);
            row.set("createdate", now);
            DataStore.save(row);
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}

/*
 * Maps each business key to its own one-user list, holding the receiver read as a user id; the
 * event and the dispatch context are not read.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.workflow.engine.WfUtils;

/**
 * Finds the user a subscription's service runs as, per business key: the subscription's executor
 * value names the user by id.
 */
public class EventParticipantCalculatorUtil {

    private EventParticipantCalculatorUtil() {
    }

    public static Map<String, List<Long>> participantCalculator(String receiver, KDBizEvent event,
            List<String> businesskeys, String entityNumber, EventDispatchContext edContext) {
        Map<String, List<Long>> participants = new HashMap<>();
        // Only a receiver made of digits alone after trimming counts: " 42 " gives user 42, while
        // "a42" gives no user.
        Long userId = WfUtils.isEmpty(receiver) || !receiver.trim().matches("\\d+") ? null
                : Long.valueOf(receiver.trim());
        // With no user the map stays empty, so no business key gets an entry.
        if (userId != null) {
            for (String businesskey : businesskeys) {
                List<Long> users = new ArrayList<>();
                users.add(userId);
                participants.put(businesskey, users);
            }
        }
        return participants;
    }
}

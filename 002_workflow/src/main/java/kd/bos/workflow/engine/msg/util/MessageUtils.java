package kd.bos.workflow.engine.msg.util;

import kd.bos.workflow.engine.WfUtils;

/**
 * Helpers of the workflow's messages.
 */
public class MessageUtils {

    private MessageUtils() {
    }

    /**
     * The message channel the app type names: the channel's number when given, else the app type.
     */
    public static String getApptypeOrChannelNumber(String channelNumber, String apptype) {
        // A null or empty channel number falls back to the app type, which is returned even when
        // it is null.
        return WfUtils.isNotEmpty(channelNumber) ? channelNumber : apptype;
    }
}

// Stand-in for the host platform's message channel helper.
package kd.bos.message.channel;

public class MessageChannelUtils {

    private MessageChannelUtils() {
    }

    public static boolean isEmailChannel(String channelName) {
        return "email".equalsIgnoreCase(channelName);
    }
}

// Stand-in for the host platform's string helper of the message service.
package kd.bos.message.service.pa.util;

public class StringUtil {

    private StringUtil() {
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}

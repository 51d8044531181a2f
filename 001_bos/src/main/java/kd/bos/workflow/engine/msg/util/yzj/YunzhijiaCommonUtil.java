package kd.bos.workflow.engine.msg.util.yzj;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Helpers of the messages to the collaboration app.
 */
public class YunzhijiaCommonUtil {

    private YunzhijiaCommonUtil() {
    }

    /**
     * Decodes a URL-encoded (UTF-8) parameter value.
     */
    public static String decode(String value) {
        // A "+" decodes to a space, and a malformed escape throws IllegalArgumentException.
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /**
     * URL-encodes (UTF-8) a parameter value.
     */
    public static String encode(String value) {
        // Spaces become "+", in form style, not "%20".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}

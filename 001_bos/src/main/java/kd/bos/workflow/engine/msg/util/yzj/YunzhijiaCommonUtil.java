package kd.bos.workflow.engine.msg.util.yzj;

import java.net.URLDecoder;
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
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}

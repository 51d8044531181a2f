package kd.bos.workflow.engine.impl;

/**
 * Helpers of the workflow's trace spans.
 */
public class WfTracerHelper {

    private WfTracerHelper() {
    }

    /**
     * The tag of a span: its values joined by "|".
     */
    public static String wrapTagValue(String... values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            // The separator goes only between values; no values give "", and a null value appends
            // "null".
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append(value);
        }
        return sb.toString();
    }
}

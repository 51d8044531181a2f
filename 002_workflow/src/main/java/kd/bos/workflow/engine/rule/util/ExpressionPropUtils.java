package kd.bos.workflow.engine.rule.util;

import java.util.Arrays;
import java.util.List;

/**
 * Helpers of the properties expressions are made of.
 */
public class ExpressionPropUtils {

    private static final List<String> DATE_TYPES = Arrays.asList("date", "datetime");

    private ExpressionPropUtils() {
    }

    /**
     * Whether an expression of the control type gives a point in time, not a duration.
     */
    public static boolean isExpressionDateType(String controlType) {
        // Null gives false. Case is ignored, so "DateTime" counts as a date type.
        return controlType != null && DATE_TYPES.contains(controlType.toLowerCase());
    }
}

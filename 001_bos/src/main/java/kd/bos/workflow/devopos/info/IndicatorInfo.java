/*
 * Carries a single measurement as immutable fields plus an open map of extra properties, which
 * callers fill through addToSpecialProperty and read back through getSpecialProperties.
 */
package kd.bos.workflow.devopos.info;

import java.util.HashMap;
import java.util.Map;

/**
 * One measurement of the workflow's running: the indicator's number, the dimension it is counted
 * by, and the amount.
 */
public class IndicatorInfo {

    private final String number;
    private final String dimValue;
    private final int value;
    private final boolean accumulate;
    private final Map<String, Object> specialProperties = new HashMap<>();

    public IndicatorInfo(String number, String dimValue) {
        // The short form counts one occurrence: the value defaults to 1 and accumulate to true, so
        // a caller needs only the number and dimension.
        this(number, dimValue, 1, true);
    }

    public IndicatorInfo(String number, String dimValue, int value, boolean accumulate) {
        this.number = number;
        this.dimValue = dimValue;
        this.value = value;
        this.accumulate = accumulate;
    }

    public void addToSpecialProperty(String key, Object value) {
        specialProperties.put(key, value);
    }

    public String getNumber() {
        return number;
    }

    public String getDimValue() {
        return dimValue;
    }

    public int getValue() {
        return value;
    }

    public boolean isAccumulate() {
        return accumulate;
    }

    public Map<String, Object> getSpecialProperties() {
        // Returns the map itself rather than a copy, so changes a caller makes show up in this
        // object.
        return specialProperties;
    }
}

// Stand-in for the host platform's value and text pair.
package kd.bos.entity;

public class ValueTextItem {

    private final String value;
    private final String text;

    public ValueTextItem(String value, String text) {
        this.value = value;
        this.text = text;
    }

    /** Stand-in internals: the value. */
    public String getValue() {
        return value;
    }

    /** Stand-in internals: the text. */
    public String getText() {
        return text;
    }
}

// Stand-in for the host platform's filter column of a list: a field and its default value.
package kd.bos.filter;

public class FilterColumn {

    private final String fieldName;
    private String defaultValue;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** Stand-in internals: the default value (a filter "field = value" of the list). */
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}

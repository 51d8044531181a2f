// Stand-in for the host platform's field editor control.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    /** The field's property (its name is the field's key). */
    public IDataEntityProperty getProperty() {
        String name = getKey();
        return () -> name;
    }

    /** Enables or disables the field in one entry row; recorded on the view as "enable@<row>". */
    public void setEnable(String key, boolean enable, int row) {
        setClientPropertyOf(key, "enable@" + row, enable);
    }

    /** Makes the field required; recorded on the view as "mustInput". */
    public void setMustInput(boolean mustInput) {
        setClientProperty("mustInput", mustInput);
    }
}

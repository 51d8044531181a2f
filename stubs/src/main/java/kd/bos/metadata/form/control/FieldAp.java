// Stand-in for the host platform's field appearance metadata: a field control built at run time.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

public class FieldAp extends ControlAp {

    public void setStyle(Style style) {
        put("style", style);
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        put("fireUpdEvt", fireUpdEvt);
    }

    public void setFieldStyle(int fieldStyle) {
        put("fieldStyle", fieldStyle);
    }

    public void setField(Field field) {
        put("field", field);
    }
}

// Stand-in for the host platform's label control.
package kd.bos.form.control;

public class Label extends Control {

    /** Shows the text; recorded on the view as the control's "text". */
    public void setText(String text) {
        setClientProperty("text", text);
    }
}

// Stand-in for the host platform's text field editor.
package kd.bos.form.field;

import kd.bos.form.control.events.InputFocusListener;

public class TextEdit extends FieldEdit {

    public void addInputFocusListener(InputFocusListener listener) {
        addListener(InputFocusListener.class, listener);
    }
}

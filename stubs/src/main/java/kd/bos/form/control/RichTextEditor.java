// Stand-in for the host platform's rich text editor control.
package kd.bos.form.control;

import kd.bos.form.control.events.InputFocusListener;

public class RichTextEditor extends Control {

    /** Sets the text; recorded on the view as the control's "text". */
    public void setText(String text) {
        setClientProperty("text", text);
    }

    /** The text last set (by a plugin or, through the view, by the user). */
    public String getText() {
        Object text = getClientProperty("text");
        return text == null ? null : String.valueOf(text);
    }

    /** Puts the cursor in the editor; recorded on the view as "focus". */
    public void setFocus() {
        setClientProperty("focus", Boolean.TRUE);
    }

    public void addInputFocusListener(InputFocusListener listener) {
        addListener(InputFocusListener.class, listener);
    }
}

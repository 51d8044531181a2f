// Stand-in for the host platform's input focus listener of an editor.
package kd.bos.form.control.events;

public interface InputFocusListener {

    void inputFocus(FireFocusEvent e);
}

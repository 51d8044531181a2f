// Stand-in for the host platform's HTML control.
package kd.bos.form.control;

public class Html extends Control {

    /** Shows the HTML; recorded on the view as the control's "content". */
    public void setConent(String content) {
        setClientProperty("content", content);
    }
}

// Stand-in for the host platform's image control.
package kd.bos.form.control;

public class Image extends Control {

    /** Shows the image; recorded on the view as the control's "url". */
    public void setUrl(String url) {
        setClientProperty("url", url);
    }
}

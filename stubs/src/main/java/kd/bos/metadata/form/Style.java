// Stand-in for the host platform's style metadata of a control.
package kd.bos.metadata.form;

import kd.bos.metadata.Props;

public class Style extends Props {

    public void setMargin(Margin margin) {
        put("m", margin);
    }
}

// Stand-in for the host platform's margin metadata of a control's style.
package kd.bos.metadata.form;

import kd.bos.metadata.Props;

public class Margin extends Props {

    public void setTop(String top) {
        put("t", top);
    }

    public void setRight(String right) {
        put("r", right);
    }

    public void setBottom(String bottom) {
        put("b", bottom);
    }
}

// Stand-in for the host platform's before-show-tips event of a control: the show parameter of
// the tips form, if one is set.
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class BeforeShowTipsEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private transient FormShowParameter formshowParameter;

    public BeforeShowTipsEvent(Object source) {
        super(source);
    }

    public FormShowParameter getFormshowParameter() {
        return formshowParameter;
    }
}

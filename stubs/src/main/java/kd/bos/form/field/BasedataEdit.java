// Stand-in for the host platform's base data field editor: F7 (pick list) listeners and the
// filters of its list.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    private List<QFilter> qFilters = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener(BeforeF7SelectListener.class, listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        addListener(AfterF7SelectListener.class, listener);
    }

    public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener listener) {
        addListener(BasedataFuzzySearchListener.class, listener);
    }

    /** Stand-in internals: the filters of the field's pick list. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }
}

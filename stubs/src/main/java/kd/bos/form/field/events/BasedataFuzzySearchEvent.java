// Stand-in for the host platform's fuzzy search event of a base data field: the hits (each a list
// of id, number, text), which a listener may replace.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

public class BasedataFuzzySearchEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient List<Object> queryData;

    public BasedataFuzzySearchEvent(Object source, List<Object> queryData) {
        super(source);
        this.queryData = queryData;
    }

    public List<Object> getQueryData() {
        return queryData;
    }
}

// Stand-in for the host platform's session manager: the open views of the (one, in-process)
// session, by page id.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** Stand-in internals: an opened view. */
    public void put(IFormView view) {
        views.put(view.getPageId(), view);
    }

    /** Stand-in internals: a closed view. */
    public void remove(String pageId) {
        views.remove(pageId);
    }
}

package kd.bos.workflow.service.archive;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;

/**
 * Where a workflow form reads its data from: the current database, or the archive database that
 * old process data was moved to. A form opened on archived data has the archive route in its show
 * parameter; injecting it keeps it in the view's page cache for the plugin's later calls, and forms
 * shown from the view take it along. This build keeps no archive, so only routes given by a caller
 * are seen.
 */
public class ArchiveFormService {

    private static final String ARCHIVE_ROUTE = "wfArchiveRoute";

    /**
     * Holds no state: the route lives in each view's page cache.
     */
    public static ArchiveFormService create() {
        return new ArchiveFormService();
    }

    /**
     * Keeps the archive route of the view's show parameter, if it has one, for the view.
     */
    public void injectArchiveRouteInfo(IFormView view) {
        Object route = view.getFormShowParameter().getCustomParam(ARCHIVE_ROUTE);
        // An absent or empty route leaves any route already cached in place.
        if (WfUtils.isNotEmptyString(route)) {
            view.getPageCache().put(ARCHIVE_ROUTE, String.valueOf(route));
        }
    }

    /**
     * Keeps the archive route of the data of the entity the condition finds. No data of this build
     * is archived, so the route is the one of the view's show parameter, if any.
     */
    public void injectArchiveRouteInfo(IFormView view, String entityNumber, ArchiveRouteIndexCondition condition) {
        injectArchiveRouteInfo(view);
    }

    /**
     * Hands the view's archive route to a form shown from it.
     */
    public void setArchiveRouteInfo(IFormView view, FormShowParameter parameter) {
        // Forms shown from the view carry the route on, so a chain of pages stays on the same
        // database.
        String route = view.getPageCache().get(ARCHIVE_ROUTE);
        if (WfUtils.isNotEmpty(route)) {
            parameter.setCustomParam(ARCHIVE_ROUTE, route);
        }
    }

    /**
     * Whether the view reads from an archive database.
     */
    public boolean isArchiveDBInView(IFormView view) {
        // False until a route has been injected into this view.
        return WfUtils.isNotEmpty(view.getPageCache().get(ARCHIVE_ROUTE));
    }
}

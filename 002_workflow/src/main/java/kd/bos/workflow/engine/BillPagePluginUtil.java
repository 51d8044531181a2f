package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the bill pages tasks are handled in.
 */
public class BillPagePluginUtil {

    private BillPagePluginUtil() {
    }

    /**
     * Whether a form of the id exists.
     */
    public static boolean isExistForFormId(String formId) {
        // The form id is matched against the "number" of the form metadata.
        return QueryServiceHelper.exists("bos_formmeta", new QFilter[] { new QFilter("number", "=", formId) });
    }

    /**
     * The mobile approval pages of the bill entity, each as its form ("id") and name ("name"):
     * the mobile bill forms built on the entity. The PC pages, the entity number and the page
     * set add nothing to them here.
     */
    public static List<Map<String, Object>> getBillPagesForMob(List<Map<String, Object>> pcPages, String entityId,
            boolean withDefault, String entityNumber, String mobileFormKey) {
        List<Map<String, Object>> pages = new ArrayList<>();
        // Only forms of the mobile bill model built on the entity count, sorted by number. An
        // entity with no such form gives an empty list, never null.
        for (DynamicObject form : QueryServiceHelper.query("bos_formmeta", "number,name", new QFilter[] {
            new QFilter("entityid", "=", entityId), new QFilter("modeltype", "=", "MobileBillFormModel") }, "number")) {
            Map<String, Object> page = new HashMap<>();
            page.put("id", form.getString("number"));
            page.put("name", form.getLocaleString("name").getLocaleValue());
            pages.add(page);
        }
        return pages;
    }
}

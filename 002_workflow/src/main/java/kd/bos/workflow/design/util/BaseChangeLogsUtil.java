package kd.bos.workflow.design.util;

import java.util.Date;

import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The change log of the workflow's base data (roles and the like): what a page's data was when it
 * opened or was last saved, and a "wf_basedatachangelog" row for each save that changed it.
 */
public class BaseChangeLogsUtil {

    private static final String CACHE_KEY = "basechangelog_";

    private BaseChangeLogsUtil() {
    }

    /**
     * Keeps the page's data of the type as it is now, to compare the saved data with.
     */
    public static void putBaseModelCache(IFormView view, String type, IBaseChangeLogCallBack callBack) {
        // Keyed by type, so one page can keep several kinds of data apart; a later call replaces
        // the kept data.
        view.getPageCache().put(CACHE_KEY + type, callBack.getModelArray().toJSONString());
    }

    /**
     * Logs the save of the data (of the form and id) when it changed what was kept, and keeps the
     * saved data.
     */
    public static void addBaseLog(IFormView view, String type, String formId, String dataId,
            IBaseChangeLogCallBack callBack) {
        String before = view.getPageCache().get(CACHE_KEY + type);
        String after = callBack.getModelArray().toJSONString();
        // With nothing kept (null), any data counts as a change, so a save without an earlier
        // putBaseModelCache is always logged.
        if (!after.equals(before)) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("wf_basedatachangelog");
            log.set("type", type);
            log.set("formid", formId);
            log.set("dataid", dataId);
            // With nothing kept, the before side is logged as an empty JSON array.
            log.set("before", before == null ? new JSONArray().toJSONString() : before);
            log.set("after", after);
            log.set("user", Long.valueOf(RequestContext.get().getUserId()));
            log.set("createdate", new Date());
            SaveServiceHelper.save(new DynamicObject[] { log });
        }
        // Runs whether or not anything changed, so the next save is compared with this one.
        view.getPageCache().put(CACHE_KEY + type, after);
    }
}

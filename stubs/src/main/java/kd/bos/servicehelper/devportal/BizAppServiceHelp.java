// Stand-in for the host platform's business application service: applications are
// "bos_devportal_bizapp" rows (id, number); a form's application is the row named by the form's
// "bos_formmeta" row (its "bizappid"), found by the form's id or by its number.
package kd.bos.servicehelper.devportal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    public static DynamicObject getBizAppByFormID(String formId) {
        return bizApp(DataStore.get("bos_formmeta", formId));
    }

    private static DynamicObject bizApp(DynamicObject form) {
        return form == null || form.get("bizappid") == null ? null : DataStore.get("bos_devportal_bizapp", form.get("bizappid"));
    }

    public static String getAppIdByAppNumber(String appNumber) {
        List<DynamicObject> apps = DataStore.find("bos_devportal_bizapp", new QFilter[] {new QFilter("number", "=", appNumber)});
        return apps.isEmpty() ? null : String.valueOf(apps.get(0).getPkValue());
    }

    public static String getAppNumByAppId(String appId) {
        DynamicObject app = DataStore.get("bos_devportal_bizapp", appId);
        return app == null ? null : app.getString("number");
    }

    /** The id of the application of the form, or null. */
    public static String getAppIdByFormNum(String formNum) {
        List<DynamicObject> forms = DataStore.find("bos_formmeta", new QFilter[] {new QFilter("number", "=", formNum)});
        DynamicObject app = forms.isEmpty() ? null : bizApp(forms.get(0));
        return app == null ? null : String.valueOf(app.getPkValue());
    }
}

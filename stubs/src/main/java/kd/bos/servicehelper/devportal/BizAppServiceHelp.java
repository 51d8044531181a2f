// Stand-in for the host platform's business application service: a form's application is the
// "bos_devportal_bizapp" row named by the form's "bos_formmeta" row (its "bizappid").
package kd.bos.servicehelper.devportal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    public static DynamicObject getBizAppByFormID(String formId) {
        List<DynamicObject> forms = DataStore.find("bos_formmeta", new QFilter[] {new QFilter("number", "=", formId)});
        if (forms.isEmpty() || forms.get(0).get("bizappid") == null) {
            return null;
        }
        return DataStore.get("bos_devportal_bizapp", forms.get(0).get("bizappid"));
    }
}

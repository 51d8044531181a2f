// Stand-in for the host platform's form metadata cache: a form's configuration comes from its
// "bos_formmeta" row in the in-memory store (number, name, bizappid, modeltype); null when the form
// has no row.
package kd.bos.form;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class FormMetadataCache {

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        List<DynamicObject> rows = DataStore.find("bos_formmeta", new QFilter[] {new QFilter("number", "=", formId)});
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject row = rows.get(0);
        return new FormConfig(LocaleString.fromMap(row.getLocaleString("name")), row.getString("bizappid"),
                row.getString("modeltype"));
    }
}

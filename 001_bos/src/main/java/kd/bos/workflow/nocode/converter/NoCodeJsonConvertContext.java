package kd.bos.workflow.nocode.converter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.nocode.NoCodeEntityInfo;

/**
 * Context of one conversion between a no-code process and a workflow model.
 */
public class NoCodeJsonConvertContext {

    /**
     * The id and name of the form, from its form metadata; null when the form is not known.
     */
    public NoCodeEntityInfo getEntityInfo(String entityNumber) {
        // The form is looked up by its number. An unknown number gives no row, and the method then
        // returns null.
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "id,name",
                new QFilter[] { new QFilter("number", "=", entityNumber) });
        if (form == null) {
            return null;
        }
        // A multilingual name gives the text of the current locale. Otherwise the plain string is
        // used.
        Object name = form.get("name");
        return new NoCodeEntityInfo(form.getString("id"),
                name instanceof ILocaleString ? ((ILocaleString) name).getLocaleValue() : form.getString("name"));
    }
}

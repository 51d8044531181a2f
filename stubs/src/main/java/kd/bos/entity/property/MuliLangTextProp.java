// Stand-in for the host platform's multi-language text property: a field whose value is a text per
// language, and whether it must be filled in.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public class MuliLangTextProp extends FieldProp {

    private final boolean mustInput;

    public MuliLangTextProp(String name, LocaleString displayName, IDataEntityType parent, boolean mustInput) {
        super(name, displayName, parent);
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}

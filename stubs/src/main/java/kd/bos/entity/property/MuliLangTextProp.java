// Stand-in for the host platform's multi-language text property: its name and whether it must be
// filled in.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MuliLangTextProp implements IDataEntityProperty {

    private final String name;
    private final boolean mustInput;

    public MuliLangTextProp(String name, boolean mustInput) {
        this.name = name;
        this.mustInput = mustInput;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}

// Stand-in for the host platform's main organisation property of a bill: its name and the
// organisation function its organisations are picked by.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainOrgProp implements IDataEntityProperty {

    private final String name;
    private final String orgFunc;

    public MainOrgProp(String name, String orgFunc) {
        this.name = name;
        this.orgFunc = orgFunc;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getOrgFunc() {
        return orgFunc;
    }
}

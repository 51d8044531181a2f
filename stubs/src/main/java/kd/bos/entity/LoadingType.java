// Stand-in for the host platform's kinds of loading masks of a page.
package kd.bos.entity;

public enum LoadingType {
    Default("default");

    private final String type;

    LoadingType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

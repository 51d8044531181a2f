// Stand-in for the host platform's language enum.
package kd.bos.lang;

/**
 * from matches case-insensitively, returning null otherwise.
 */
public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }

    public static Lang from(String name) {
        for (Lang lang : values()) {
            if (lang.name().equalsIgnoreCase(name)) {
                return lang;
            }
        }
        return null;
    }
}

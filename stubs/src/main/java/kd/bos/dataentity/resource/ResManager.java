// Stand-in for the host platform's localized resource lookup: every text is returned as given
// (the default-language text), whatever its key and project.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    public ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    /** The text as a multi-language text holding it in the current language. */
    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }

    /** The text, formatted with the arguments when there are any. */
    public static String loadResFormat(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}

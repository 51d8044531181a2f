// Stand-in for the host platform's localized resource lookup: every text is returned as given
// (the default-language text), whatever its key and project.
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}

// Stand-in for the host platform's session encryption of addresses: the address takes the current
// session as parameter "kdedcba", so the server accepts it without a login.
package kd.bos.session;

import kd.bos.context.RequestContext;

public class EncreptSessionUtils {

    private EncreptSessionUtils() {
    }

    public static String encryptSession(String url) {
        return url + (url.contains("?") ? "&" : "?") + "kdedcba=" + RequestContext.get().getGlobalSessionId();
    }
}

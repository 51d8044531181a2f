// Stand-in for the host platform's URL service: addresses under the system property
// "domain.contextUrl" (default http://localhost:8080/ierp/).
package kd.bos.url;

public class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp/");
    }

    public static String getImageFullUrl(String path) {
        String base = getDomainContextUrl();
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + "/attachment/" + path;
    }

    /** The full address of an attachment's download path. */
    public static String getAttachmentFullUrl(String path) {
        return getImageFullUrl(path);
    }
}

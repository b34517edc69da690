// Stand-in for the platform's URL service: file URLs under this machine's local address.
package kd.bos.url;

public class UrlService {
    private static final String DOMAIN = "http://localhost:8080/ierp";

    public static String getDomainContextUrl() {
        return DOMAIN;
    }

    public static String getImageFullUrl(String path) {
        return path == null || path.startsWith("http") ? path : DOMAIN + "/image/" + path;
    }

    public static String getAttachmentFullUrl(String path) {
        return path == null || path.startsWith("http") ? path : DOMAIN + "/attachment/" + path;
    }
}

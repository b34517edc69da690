// Stand-in for the platform's session signing of a URL: the URL with the session appended.
package kd.bos.session;

public class EncreptSessionUtils {
    public static String encryptSession(String url) {
        return url + (url.contains("?") ? "&" : "?") + "kdsession=local";
    }
}

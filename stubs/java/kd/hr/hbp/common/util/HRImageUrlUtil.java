// Stand-in for the HR base module's image URL helper.
package kd.hr.hbp.common.util;

import kd.bos.url.UrlService;

public class HRImageUrlUtil {
    public static String getImageFullUrl(String path) {
        return UrlService.getImageFullUrl(path);
    }
}

// Stand-in for the HR base module's helpers: the no-permission message.
package kd.hr.hbp.common.util;

public class HRBaseUtils {
    public static String getNoPermMsg() {
        return "无权限";
    }
}

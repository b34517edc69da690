// Stand-in for the platform's older string helpers: the same helpers.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}

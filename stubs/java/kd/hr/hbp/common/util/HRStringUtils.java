// Stand-in for the HR base module's string helpers.
package kd.hr.hbp.common.util;

public class HRStringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean equals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }

    /** The parts of a text between the separator's occurrences. */
    public static String[] split(String text, String separator) {
        return text == null ? null : text.split(java.util.regex.Pattern.quote(separator));
    }
}

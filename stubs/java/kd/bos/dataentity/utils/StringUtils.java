// Stand-in for the platform's string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }

    public static boolean equals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }

    public static String[] split(String text, String separator) {
        return text == null ? null : text.split(java.util.regex.Pattern.quote(separator));
    }

    /** A mobile number: eleven digits starting with 1, optionally behind a +86 prefix. */
    public static boolean isPhoneNumberValid(String phone) {
        return phone != null && phone.matches("(\\+?86-?)?1\\d{10}");
    }
}

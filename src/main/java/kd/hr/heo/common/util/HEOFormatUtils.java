package kd.hr.heo.common.util;

import java.util.Date;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

/**
 * Format checks of the contact and certificate data that onboarding persons enter.
 */
public class HEOFormatUtils {

    /**
     * The certificate type of the mainland resident ID card, the one whose number holds the
     * birthday.
     */
    private static final String CERT_TYPE_ID_CARD = "1010";

    /**
     * A mainland mobile number: 11 digits starting with 13 to 19.
     */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    private static final Pattern ID_CARD_18 = Pattern.compile("^\\d{17}[\\dXx]$");

    private static final Pattern ID_CARD_15 = Pattern.compile("^\\d{15}$");

    private static final int[] ID_CARD_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    private static final String ID_CARD_CHECK_CODES = "10X98765432";

    /**
     * Whether the text is a mainland mobile number (11 digits starting with 13 to 19).
     */
    public static boolean checkPhone(String phone) {
        // Surrounding spaces are ignored; anything other than the 11 digits fails, including a
        // leading +86.
        return phone != null && PHONE.matcher(phone.trim()).matches();
    }

    /**
     * Whether the text is an e-mail address.
     */
    public static boolean checkEmail(String email) {
        // The address needs a dot-separated top-level part of at least two letters, so "a@b"
        // fails.
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    /**
     * Checks a certificate number against its certificate type: for the mainland resident ID card
     * (type 1010) the number must have 18 characters with a valid birthday and check digit, or 15
     * digits with a valid birthday. Other types, and an empty number, are not format-checked.
     * Returns the error to show, or an empty text when the number fits the type.
     */
    public static String certfTypeCheck(String certTypeId, String number) {
        // An empty number is never a format error; whether it is required is left to the caller.
        // The caller treats the empty text as a pass.
        if (number == null || number.trim().isEmpty()) {
            return "";
        }
        if (CERT_TYPE_ID_CARD.equals(certTypeId) && !isIdCardNumber(number.trim())) {
            return ResManager.loadKDString("身份证号码格式不正确，请重新填写", "HEOFormatUtils_0", "hr-heo-common", new Object[0]);
        }
        return "";
    }

    private static boolean isIdCardNumber(String number) {
        // The birthday is checked first, for both lengths. Any other length, a date that does not
        // exist, or a date after today fails.
        Date birthday = CalculateAgeUtil.setBirthday(number);
        if (birthday == null || birthday.after(new Date())) {
            return false;
        }
        // A 15-digit number has no check digit. This pattern also rejects non-digits outside the
        // birthday positions.
        if (ID_CARD_15.matcher(number).matches()) {
            return true;
        }
        // Ensures the first 17 characters are digits before they are used as numbers below.
        if (!ID_CARD_18.matcher(number).matches()) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < ID_CARD_WEIGHTS.length; i++) {
            sum += (number.charAt(i) - '0') * ID_CARD_WEIGHTS[i];
        }
        // The weighted sum of the first 17 digits, taken mod 11, indexes ID_CARD_CHECK_CODES. A
        // remainder of 2 requires 'X', and a lower-case 'x' is accepted as well.
        return Character.toUpperCase(number.charAt(17)) == ID_CARD_CHECK_CODES.charAt(sum % 11);
    }
}

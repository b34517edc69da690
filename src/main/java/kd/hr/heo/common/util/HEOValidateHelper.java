package kd.hr.heo.common.util;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * Runs one of the employee relation module's (hers) onboarding checks of an ID number, mobile or
 * e-mail, and shows its answer on the page.
 */
public class HEOValidateHelper {

    /**
     * Calls the hers check named by the method (validateIDCardHEO, validatePhoneHEO,
     * validateEmailHEO) with the given arguments. An empty answer passes. An answer flagged
     * isQuit "Y" (the data belongs to a person who has left) passes with a tip; any other answer
     * fails with its message shown as an error.
     *
     * @return whether the data may be saved
     */
    public static boolean validate(IFormView view, String methodName, Object... args) {
        // The cast assumes the hers service answers with a map or null; another answer type throws
        // ClassCastException.
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeHRService("hers", "IHERSService",
            methodName, args);
        if (result == null || result.isEmpty()) {
            return true;
        }
        String msg = (String) result.get("msg");
        // Only the exact text "Y" marks a departed person. Any other or missing isQuit value is an
        // error, and the message may be null.
        if ("Y".equals(result.get("isQuit"))) {
            view.showTipNotification(msg);
            return true;
        }
        view.showErrorNotification(msg);
        return false;
    }
}

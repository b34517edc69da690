package kd.hr.heo.business.validate.dataservice;

import java.util.HashMap;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * Duplicate checks of an onboarding person's data against the employees, through the employee
 * relation module's (hers) onboarding checks.
 */
public class HEOValidateServiceHelper {

    private static final String FLAG_YES = "Y";

    private static final String FLAG_NO = "N";

    /**
     * Checks whether the certificate number of the type already belongs to an employee. The answer
     * holds "status" ("Y" no duplicate, "N" a duplicate), "isQuit" ("Y" when the employee found
     * has left, otherwise "N") and "msg" (the duplicate's message, empty without one).
     */
    public static Map<String, Object> checkIDCardDup(Long certificateTypeId, String idCard) {
        // The hers service answers null or an empty map when the number is free, and details of
        // the duplicate otherwise.
        @SuppressWarnings("unchecked")
        Map<String, Object> found = (Map<String, Object>) HRMServiceHelper.invokeHRService("hers", "IHERSService",
            "validateIDCardHEO", new Object[]{null, certificateTypeId, idCard});
        Map<String, Object> result = new HashMap<>(4);
        if (found == null || found.isEmpty()) {
            result.put("status", FLAG_YES);
            result.put("isQuit", FLAG_NO);
            result.put("msg", "");
        } else {
            result.put("status", FLAG_NO);
            // Only an exact "Y" counts as having left; any other or missing value gives "N".
            result.put("isQuit", FLAG_YES.equals(found.get("isQuit")) ? FLAG_YES : FLAG_NO);
            Object msg = found.get("msg");
            // "msg" is never null, so callers can show it without a check.
            result.put("msg", msg == null ? "" : msg.toString());
        }
        return result;
    }
}

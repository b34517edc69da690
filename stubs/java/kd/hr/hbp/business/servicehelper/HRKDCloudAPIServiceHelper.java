// Stand-in for the HR base module's cloud API client (ID-card recognition): recognising a
// picture cannot work here, so every call answers that it failed.
package kd.hr.hbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

public class HRKDCloudAPIServiceHelper {
    public static Map<String, Object> doPost(String api, Map<String, String> parameters) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", false);
        result.put("errorCode", -1);
        result.put("description", "the cloud recognition service " + api + " is not available here");
        return result;
    }
}

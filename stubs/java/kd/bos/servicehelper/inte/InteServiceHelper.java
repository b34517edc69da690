// Stand-in for the platform's internationalisation settings of a user: the machine's time zone
// and the default formats.
package kd.bos.servicehelper.inte;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Platform;

public class InteServiceHelper {
    /** The user's time zone: a record whose number is the zone id. */
    public static DynamicObject getUserTimezone(Long userId) {
        DynamicObject zone = Platform.get().store().newRecord("inte_timezone");
        zone.set("number", TimeZone.getDefault().getID());
        return zone;
    }

    public static String getDateFormat(Long userId) {
        return "yyyy-MM-dd";
    }

    public static Map<String, String> getTimeFormat(Long userId) {
        Map<String, String> format = new HashMap<>();
        format.put("timeFormat", "HH:mm:ss");
        return format;
    }
}

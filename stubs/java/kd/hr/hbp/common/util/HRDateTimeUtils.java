// Stand-in for the HR base module's date helpers.
package kd.hr.hbp.common.util;

import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class HRDateTimeUtils {
    /** Calendar days from start to end: negative when end's day lies before start's. */
    public static long dateDiff(Date start, Date end) {
        ZoneId zone = ZoneId.systemDefault();
        return ChronoUnit.DAYS.between(start.toInstant().atZone(zone).toLocalDate(), end.toInstant().atZone(zone).toLocalDate());
    }
}

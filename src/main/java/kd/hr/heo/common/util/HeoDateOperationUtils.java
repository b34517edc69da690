package kd.hr.heo.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Date arithmetic of the onboarding pages: day counts to one decimal, dates as yyyy-MM-dd and the
 * length of a period of work, a project, a training or an education with its unit.
 */
public class HeoDateOperationUtils {

    /**
     * The length unit of a period: days.
     */
    private static final String UNIT_DAY = "0";

    /**
     * The length unit of a period: months.
     */
    private static final String UNIT_MONTH = "1";

    /**
     * The length unit of a period: years.
     */
    private static final String UNIT_YEAR = "2";

    private static final double MILLIS_PER_DAY = 24 * 60 * 60 * 1000.0;

    /**
     * The date as yyyy-MM-dd, or an empty text without a date.
     */
    public static String formatYmdDate(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * The days from the second date to the first, to one decimal (negative when the first date is
     * earlier); 0 when either date is missing.
     */
    public static double getOneDecimalDays(Date first, Date second) {
        if (first == null || second == null) {
            return 0D;
        }
        // Raw milliseconds, not calendar days: 36 hours gives 1.5. A time of day on either date
        // shows up in the fraction.
        double days = (first.getTime() - second.getTime()) / MILLIS_PER_DAY;
        // Rounded half up to one decimal: 1.25 days becomes 1.3.
        return BigDecimal.valueOf(days).setScale(1, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * The length of the period from the start date to the end date, with its unit: whole days
     * (unit "0") under a month, months to two decimals (unit "1") under a year, otherwise years to
     * two decimals (unit "2"). A part month counts its days as thirtieths. The length is negative
     * when the end date is before the start date.
     *
     * @return the length (a BigDecimal) and its unit (a String)
     */
    public static List<Object> calcTimeWithCheckBox(Date endDate, Date startDate) {
        // Both dates are required; a null throws NullPointerException in toLocalDate. Period
        // counts whole months first, then the remaining days.
        Period period = Period.between(toLocalDate(startDate), toLocalDate(endDate));
        long totalMonths = period.toTotalMonths();
        List<Object> result = new ArrayList<>(2);
        // Under a month: whole days, for example Jan 10 to Jan 25 gives 15. A negative period of
        // under a month also lands here.
        if (totalMonths == 0) {
            result.add(BigDecimal.valueOf(period.getDays()));
            result.add(UNIT_DAY);
        } else if (Math.abs(totalMonths) < 12) {
            // For example Jan 10 to Mar 25 is 2 months 15 days, which gives 2 + 15/30 = 2.50
            // months.
            result.add(months(period));
            result.add(UNIT_MONTH);
        } else {
            // For example 1 year 6 months 15 days is 18.50 months, and 18.50 / 12 gives 1.54
            // years.
            result.add(months(period).divide(BigDecimal.valueOf(12), 2, RoundingMode.HALF_UP));
            result.add(UNIT_YEAR);
        }
        return result;
    }

    /**
     * The length of an education from the admission date to the graduation date, in years to two
     * decimals (unit "2"); negative when the graduation date is before the admission date.
     *
     * @return the length (a BigDecimal) and its unit (a String)
     */
    public static List<Object> calcTimeWithCheckBoxForEdu(Date endDate, Date startDate) {
        Period period = Period.between(toLocalDate(startDate), toLocalDate(endDate));
        List<Object> result = new ArrayList<>(2);
        // Always years, even for a short stay: 3 months gives 0.25.
        result.add(months(period).divide(BigDecimal.valueOf(12), 2, RoundingMode.HALF_UP));
        result.add(UNIT_YEAR);
        return result;
    }

    private static BigDecimal months(Period period) {
        // The remaining days are taken as thirtieths, whatever the month's length, to four
        // decimals. The total is then rounded to two decimals, so 10 days gives 0.33.
        BigDecimal days = BigDecimal.valueOf(period.getDays()).divide(BigDecimal.valueOf(30), 4, RoundingMode.HALF_UP);
        return BigDecimal.valueOf(period.toTotalMonths()).add(days).setScale(2, RoundingMode.HALF_UP);
    }

    private static LocalDate toLocalDate(Date date) {
        // Copied into a plain Date first, because a java.sql.Date throws
        // UnsupportedOperationException from toInstant. The system time zone decides the calendar
        // day.
        return new Date(date.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}

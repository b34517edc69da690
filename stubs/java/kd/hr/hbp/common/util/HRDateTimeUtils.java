// Stand-in for the HR base module's date helpers.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class HRDateTimeUtils {
    private static final String DAY = "yyyy-MM-dd";

    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** Calendar days from start to end: negative when end's day lies before start's. */
    public static long dateDiff(Date start, Date end) {
        return ChronoUnit.DAYS.between(day(start), day(end));
    }

    /** Whether the first date's day lies before the second's. */
    public static boolean dayBefore(Date first, Date second) {
        return day(first).isBefore(day(second));
    }

    /** Whether the first date's day lies after the second's. */
    public static boolean dayAfter(Date first, Date second) {
        return day(first).isAfter(day(second));
    }

    public static boolean dayEquals(Date first, Date second) {
        return day(first).equals(day(second));
    }

    public static Date addDay(Date date, long days) {
        return new Date(date.getTime() + days * 24L * 3600 * 1000);
    }

    /** The date plus some years and months. */
    public static Date addDuration(Date date, int years, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.YEAR, years);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    public static String format(Date date) {
        return format(date, DAY);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String format(Date date, TimeZone zone) {
        return format(date, DAY, zone);
    }

    public static String format(Date date, String pattern, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(zone == null ? TimeZone.getDefault() : zone);
        return date == null ? null : format.format(date);
    }

    public static String formatDate(Date date) {
        return format(date, DAY);
    }

    public static String formatDate(Date date, TimeZone zone) {
        return format(date, DAY, zone);
    }

    public static Date parseDate(String text) throws ParseException {
        return parseDate(text, text != null && text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : DAY);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return text == null ? null : new SimpleDateFormat(pattern).parse(text);
    }

    /** The whole days from start to end. */
    public static long getDurationToDatabase(Date start, Date end) {
        return ChronoUnit.DAYS.between(day(start), day(end));
    }

    /** The time from start to end in years, months and days, e.g. "1年2个月3天". */
    public static String getPreciseDuration(Date start, Date end) {
        Period period = Period.between(day(start), day(end));
        StringBuilder text = new StringBuilder();
        if (period.getYears() != 0) {
            text.append(period.getYears()).append("年");
        }
        if (period.getMonths() != 0) {
            text.append(period.getMonths()).append("个月");
        }
        if (period.getDays() != 0 || text.length() == 0) {
            text.append(period.getDays()).append("天");
        }
        return text.toString();
    }

    /** The first and last day (yyyy-MM-dd) of the calendar's week, month or year (field 7, 5, 6). */
    public static List<String> getDateScope(int day, Calendar calendar, int days, int field) {
        Calendar first = (Calendar) calendar.clone();
        first.set(field, 1);
        Calendar last = (Calendar) calendar.clone();
        last.set(field, days);
        List<String> scope = new ArrayList<>();
        scope.add(format(first.getTime()));
        scope.add(format(last.getTime()));
        return scope;
    }

    public static int getCurrentMonthDays() {
        return Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static int getCurrentYearDays() {
        return Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_YEAR);
    }

    /** The first and last day (yyyy-MM-dd) of the current quarter. */
    public static List<String> getCurrentQuarterDate() {
        LocalDate today = LocalDate.now();
        LocalDate first = today.withMonth((today.getMonthValue() - 1) / 3 * 3 + 1).withDayOfMonth(1);
        List<String> scope = new ArrayList<>();
        scope.add(first.toString());
        scope.add(first.plusMonths(3).minusDays(1).toString());
        return scope;
    }
}

package kd.hr.heo.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Works out a person's age, birthday, constellation and Chinese zodiac animal from a birthday or a
 * mainland resident ID number. The constellation and zodiac come back as the ids of their base data
 * records: constellations 1 Aries to 12 Pisces, zodiac animals 1 Rat to 12 Pig.
 */
public class CalculateAgeUtil {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    /**
     * The first day (month, day) of each constellation, Aries (id 1) first.
     */
    private static final int[][] CONSTELLATION_STARTS = {
        {3, 21}, {4, 20}, {5, 21}, {6, 22}, {7, 23}, {8, 23},
        {9, 23}, {10, 24}, {11, 23}, {12, 22}, {1, 20}, {2, 19}};

    /**
     * A year of the Rat: the zodiac animals repeat every 12 years from it.
     */
    private static final int RAT_YEAR = 2020;

    /**
     * The full years of age today of a person born on the given day, written yyyy-MM-dd.
     */
    public static int getAgeByBirth(String birthday) throws ParseException {
        // A new format on every call, because SimpleDateFormat is not thread-safe. Non-lenient
        // parsing rejects a date such as 2023-02-30 with a ParseException instead of rolling it
        // into March.
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        format.setLenient(false);
        return getAgeByBirth(format.parse(birthday));
    }

    /**
     * The full years of age today of a person born on the given day; 0 when no birthday or a
     * birthday in the future is given.
     */
    public static int getAgeByBirth(Date birthday) {
        return getAgeAt(birthday, new Date());
    }

    private static int getAgeAt(Date birthday, Date day) {
        // The day is also checked against the birthday, so a future birthday gives 0, never a
        // negative age.
        if (birthday == null || day == null || day.before(birthday)) {
            return 0;
        }
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        Calendar now = Calendar.getInstance();
        now.setTime(day);
        // Year difference less one until the birthday's month and day are reached. For a birth on
        // 2000-03-15, the age on 2024-03-14 is 24 - 1 = 23. A Feb 29 birthday counts on Feb 28 of
        // a common year as not yet reached.
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        boolean beforeBirthday = now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
            || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
            && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH));
        return beforeBirthday ? age - 1 : age;
    }

    /**
     * The birthday held in a mainland resident ID number (18 digits, or the old 15 digits); null
     * when the number holds no valid date.
     */
    public static Date setBirthday(String idCard) {
        if (idCard == null) {
            return null;
        }
        String number = idCard.trim();
        String digits;
        // In 18 characters, positions 6 to 13 are yyyyMMdd. In 15 characters, positions 6 to 11
        // are yyMMdd of a 19xx year, so "800101" reads as 19800101.
        if (number.length() == 18) {
            digits = number.substring(6, 14);
        } else if (number.length() == 15) {
            digits = "19" + number.substring(6, 12);
        } else {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setLenient(false);
        try {
            // Only eight plain digits reach the parser. Non-lenient parsing then rejects month 13
            // or day 32, and both cases give null.
            return digits.matches("\\d{8}") ? format.parse(digits) : null;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The id of the constellation of the birthday: 1 Aries, 2 Taurus, 3 Gemini, 4 Cancer, 5 Leo,
     * 6 Virgo, 7 Libra, 8 Scorpio, 9 Sagittarius, 10 Capricorn, 11 Aquarius, 12 Pisces; 0 without
     * a birthday.
     */
    public static int setConstellation(Date birthday) {
        if (birthday == null) {
            return 0;
        }
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        // Month and day packed as MMdd: Mar 5 is 305 and Dec 25 is 1225.
        int monthDay = (birth.get(Calendar.MONTH) + 1) * 100 + birth.get(Calendar.DAY_OF_MONTH);
        // The constellation whose start is the latest one on or before the birthday in the year;
        // a birthday before the first start of the year (Jan 20) is still in Capricorn.
        int found = 10;
        int latestStart = 0;
        for (int i = 0; i < CONSTELLATION_STARTS.length; i++) {
            int start = CONSTELLATION_STARTS[i][0] * 100 + CONSTELLATION_STARTS[i][1];
            // The list is not sorted by date, so the largest start on or before the day wins. For
            // 305, the starts 120 and 219 qualify, and 219 gives Pisces (12). Dec 25 (1225)
            // matches 1222, Capricorn (10).
            if (start <= monthDay && start > latestStart) {
                latestStart = start;
                found = i + 1;
            }
        }
        return found;
    }

    /**
     * The id of the zodiac animal of the birthday's year: 1 Rat, 2 Ox, 3 Tiger, 4 Rabbit, 5 Dragon,
     * 6 Snake, 7 Horse, 8 Goat, 9 Monkey, 10 Rooster, 11 Dog, 12 Pig; 0 without a birthday. The
     * year is the calendar year of the birthday.
     */
    public static int setSymbolicanimals(Date birthday) {
        if (birthday == null) {
            return 0;
        }
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        // Java's % keeps the sign of a negative difference, so it is shifted back into 0..11. For
        // 1990: -30 % 12 = -6, then (-6 + 12) % 12 = 6, which gives id 7, Horse.
        int offset = (birth.get(Calendar.YEAR) - RAT_YEAR) % 12;
        return (offset + 12) % 12 + 1;
    }
}

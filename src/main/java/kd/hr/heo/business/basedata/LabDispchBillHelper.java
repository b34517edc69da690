package kd.hr.heo.business.basedata;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

/**
 * The dispatch bills: onboarding bills of the labour dispatch kind, with the person's dispatch
 * record (heo_emplabdispch), and the date rules of their entry.
 */
public class LabDispchBillHelper extends AbstractEmploymentBillHelper {

    private static final String EMP_LABDISPATCH = "heo_emplabdispch";

    /**
     * The least working age: no entry before the sixteenth birthday.
     */
    private static final int MIN_WORKING_AGE = 16;

    private static final LabDispchBillHelper INSTANCE = new LabDispchBillHelper();

    public LabDispchBillHelper() {
        // Both fields are copied from the bill on save. dispchentrytime is also shown in the entry
        // dialogs.
        super(EMP_LABDISPATCH, "dispchcompany", "dispchentrytime");
    }

    /**
     * The shared helper.
     */
    public static LabDispchBillHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Whether an entry on this date is allowed for every birthday given: the day is on or after
     * the person's sixteenth birthday. Unknown birthdays pass.
     */
    public boolean isEntryDateValid(List<Date> birthdays, Date entryDate) {
        // Days are compared in the server's zone, so the time of day plays no part. A null entry
        // date throws NullPointerException.
        LocalDate entryDay = toDay(entryDate);
        // An empty list gives true; a null list throws NullPointerException.
        for (Date birthday : birthdays) {
            // An entry on the sixteenth birthday itself passes. A birthday on 29 February reaches
            // sixteen on 28 February of a non-leap year.
            if (birthday != null && entryDay.isBefore(toDay(birthday).plusYears(MIN_WORKING_AGE))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the entry date passes the birthday check for every birthday given: true where the
     * day is on or after each birthday, false where it falls before one. Unknown birthdays pass.
     */
    public boolean isEntryDateBeforeBirth(List<Date> birthdays, Date entryDate) {
        LocalDate entryDay = toDay(entryDate);
        for (Date birthday : birthdays) {
            // An entry on the birthday itself passes.
            if (birthday != null && entryDay.isBefore(toDay(birthday))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes the dispatch records of the given bills.
     */
    public static void deleteLabDispch(Long... onbrdIds) {
        // Only the dispatch records are deleted; the bills stay.
        deleteEmploymentRecords(EMP_LABDISPATCH, onbrdIds);
    }

    private static LocalDate toDay(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}

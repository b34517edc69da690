package kd.hr.heo.business.register.dataservice;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads and writes the pre-entry (onboarding) bills, heo_onbrdbill: the pre-entry status reached
 * (preenrollstatus, an heo_preenrollstatus id such as 1060), the collection platform's state
 * (operatestate, e.g. "Approved"), the person's last step there (operation: "0" invited, "2"
 * logged in, "3" submitted), the collaboration status (collabstatus) and the overdue flag
 * (isoverdue).
 */
public class PreEnrollServiceHelper {

    private static final String ONBRD_BILL = "heo_onbrdbill";

    /**
     * One onboarding bill by id, or null.
     */
    public static DynamicObject getPreEenrollInfo(Long id) {
        return new HRBaseServiceHelper(ONBRD_BILL).loadSingle(id);
    }

    /**
     * The onboarding bills of the given ids.
     */
    public static DynamicObject[] getPreEenrollInfo(Object[] ids) {
        return new HRBaseServiceHelper(ONBRD_BILL).loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * The newest onboarding bill of a mobile number that has not been ended, or null.
     */
    public static DynamicObject getPreonbrdInfoByPhone(String mobile) {
        DynamicObject[] bills = new HRBaseServiceHelper(ONBRD_BILL).query("id", new QFilter[]{
            new QFilter("mobile", "=", mobile), new QFilter("enrollstatus", "!=", "-1")}, "id desc");
        return bills.length == 0 ? null : getPreEenrollInfo(bills[0].getLong("id"));
    }

    /**
     * Sets the pre-entry status of one bill.
     */
    public static void updatePreEnrollStatus(Object id, String preEnrollStatusId) {
        // An empty map leaves every field except the pre-entry status as stored.
        updatePreEnrollStatus(new Object[]{id}, preEnrollStatusId, new HashMap<>(0));
    }

    /**
     * Sets the pre-entry status of the bills, with the collection platform's state and the
     * person's last step there.
     */
    public static void updatePreEnrollStatus(Object[] ids, String preEnrollStatusId, String operateState,
        String operation) {
        Map<String, Object> values = new HashMap<>(2);
        // Null values are written too, so they clear operatestate or operation.
        values.put("operatestate", operateState);
        values.put("operation", operation);
        updatePreEnrollStatus(ids, preEnrollStatusId, values);
    }

    /**
     * Sets the pre-entry status of the bills, with the other field values given.
     */
    public static void updatePreEnrollStatus(Object[] ids, String preEnrollStatusId, Map<String, Object> values) {
        DynamicObject[] bills = getPreEenrollInfo(ids);
        for (DynamicObject bill : bills) {
            // The status id comes as text and is stored as a Long. Text that is not a number
            // throws NumberFormatException before any bill is saved.
            bill.set("preenrollstatus", Long.valueOf(preEnrollStatusId));
            for (Map.Entry<String, Object> value : values.entrySet()) {
                // Map values are set after the status, so a "preenrollstatus" entry in the map
                // overrides the id given.
                bill.set(value.getKey(), value.getValue());
            }
        }
        updateAll(bills);
    }

    /**
     * Records the collection platform's state of one bill ("ToBReSubmitted", "Approved").
     */
    public static void updateTSPStatus(Object id, String operateState) {
        DynamicObject[] bills = getPreEenrollInfo(new Object[]{id});
        for (DynamicObject bill : bills) {
            bill.set("operatestate", operateState);
        }
        updateAll(bills);
    }

    /**
     * Records the person's step on the collection platform on their bill, or on the bill of the
     * mobile number where none is given; a step never goes back (a submitted bill stays
     * submitted when the person logs in again).
     */
    public static void updateOperation(DynamicObject bill, String mobile, String operation) {
        // A bill given wins over the lookup by mobile. Where neither yields a bill, nothing is
        // saved.
        DynamicObject target = bill != null ? bill : getPreonbrdInfoByPhone(mobile);
        if (target == null) {
            return;
        }
        String current = target.getString("operation");
        // The step is written only where it is higher. With "3" stored, a later "2" is ignored. A
        // stored value that is null or not a number is overwritten without the new step being
        // parsed; otherwise a non-numeric new step makes parseInt throw.
        if (current != null && current.matches("-?\\d+") && Integer.parseInt(current) >= Integer.parseInt(operation)) {
            return;
        }
        target.set("operation", operation);
        updateAll(new DynamicObject[]{target});
    }

    /**
     * Sets the collaboration status of one bill.
     */
    public static void updateCollabStatus(Long id, String collabStatus) {
        updateCollabStatus(new Object[]{id}, collabStatus);
    }

    /**
     * Sets the collaboration status of the bills.
     */
    public static void updateCollabStatus(Object[] ids, String collabStatus) {
        DynamicObject[] bills = getPreEenrollInfo(ids);
        for (DynamicObject bill : bills) {
            bill.set("collabstatus", collabStatus);
        }
        updateAll(bills);
    }

    /**
     * Saves a bill with its overdue flag brought up to date: a bill in progress is overdue once
     * its effect date lies before today.
     */
    public static void updateIsoverdue(DynamicObject bill) {
        // Only bills in progress (enrollstatus "1") get their flag recomputed. Other bills keep
        // their flag but are saved all the same.
        if ("1".equals(bill.getString("enrollstatus")) && bill.getDate("effectdate") != null) {
            // Dates are compared by calendar day in the server's time zone, so a bill whose effect
            // date is today is not yet overdue.
            LocalDate effectDay = bill.getDate("effectdate").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            bill.set("isoverdue", effectDay.isBefore(LocalDate.now()) ? "1" : "0");
        }
        updateAll(new DynamicObject[]{bill});
    }

    /**
     * Writes the overdue flag of each record given to its stored bill.
     */
    public static void batchUpdateIsoverdue(DynamicObject[] records) {
        Map<String, Object> flags = new HashMap<>(records.length);
        for (DynamicObject record : records) {
            // Records are keyed by their id as text and matched back by the stored bill's id as
            // text. Where two records share an id, the last one's flag counts, and records without
            // a stored bill are skipped.
            flags.put(record.getString("id"), record.get("isoverdue"));
        }
        DynamicObject[] bills = getPreEenrollInfo(flags.keySet().toArray());
        for (DynamicObject bill : bills) {
            bill.set("isoverdue", flags.get(bill.getString("id")));
        }
        updateAll(bills);
    }

    /**
     * Saves the bills as given.
     */
    public static void updateAll(DynamicObject[] bills) {
        new HRBaseServiceHelper(ONBRD_BILL).update(bills);
    }

    /**
     * Deletes the bills of the given ids.
     */
    public static void deletePreOnbrdAll(Long[] ids) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ONBRD_BILL);
        for (Long id : ids) {
            // Bills are deleted one call per id. An empty array deletes nothing and a null one
            // throws NullPointerException.
            serviceHelper.deleteOne(id);
        }
    }
}

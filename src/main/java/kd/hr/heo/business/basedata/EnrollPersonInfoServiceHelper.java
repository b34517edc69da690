package kd.hr.heo.business.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;

/**
 * The person data of an onboarding bill (heo_onbrdbill) as the handling pages read it: the bill
 * itself, which its sections (heo_billenrollinfo_edit, heo_billbaseinfo_edit) edit under the same
 * id, its statuses, the people around the person, and single fields written back.
 */
public class EnrollPersonInfoServiceHelper {

    private static final String ONBRD_BILL = "heo_onbrdbill";

    private static final String TUTOR = "heo_emptutor";

    /**
     * The onboarding bill of the person, or null.
     */
    public static DynamicObject getPersonInfo(Long onbrdId) {
        // Every getter below goes through this call, so each one loads the whole bill again.
        return PreEnrollServiceHelper.getPreEenrollInfo(onbrdId);
    }

    /**
     * The data of the enrolment-info section (heo_billenrollinfo_edit), which edits the bill.
     */
    public static DynamicObject getEnrollInfo(Long onbrdId) {
        // The section edits the bill itself, so its data is the bill.
        return getPersonInfo(onbrdId);
    }

    /**
     * The data of the base-info section (heo_billbaseinfo_edit), which edits the bill.
     */
    public static DynamicObject getBaseInfo(Long onbrdId) {
        // This returns the same bill as getEnrollInfo.
        return getPersonInfo(onbrdId);
    }

    /**
     * The person's name, or null where there is no bill.
     */
    public static String getPersonName(Long onbrdId) {
        return getField(onbrdId, "name");
    }

    /**
     * The entry status of the bill ("1" in progress, "-2" pending effect, "2" entered, "-1" ended).
     */
    public static String getEnrollStatus(Long onbrdId) {
        return getField(onbrdId, "enrollstatus");
    }

    /**
     * The id of the pre-entry status the bill has reached, e.g. "1060", as text.
     */
    public static String getPreEnrollStatus(Long onbrdId) {
        return getField(onbrdId, "preenrollstatus");
    }

    /**
     * The id of the person's direct superior (asuperior), as text.
     */
    public static String getLeaderId(Long onbrdId) {
        return getField(onbrdId, "asuperior");
    }

    /**
     * The id of the person's business contact (businessperson), as text.
     */
    public static String getBusinessPersonId(Long onbrdId) {
        return getField(onbrdId, "businessperson");
    }

    /**
     * The tutor (a user) given to the person in heo_emptutor, or null where none is given.
     */
    public static DynamicObject getTutorInfo(Long onbrdId) {
        DynamicObject tutorRow = new HRBaseServiceHelper(TUTOR).queryOne("tutor",
            new QFilter[]{new QFilter("person", "=", onbrdId)});
        // No tutor row gives null.
        return tutorRow == null ? null : tutorRow.getDynamicObject("tutor");
    }

    /**
     * Writes one field of the person's bill; nothing happens where there is no bill.
     */
    public static void updateInfo(Long onbrdId, String field, Object value) {
        // The bill is loaded fresh, so the save writes the stored bill plus this one field. The
        // field must be a property of heo_onbrdbill.
        DynamicObject bill = getPersonInfo(onbrdId);
        if (bill != null) {
            bill.set(field, value);
            new HRBaseServiceHelper(ONBRD_BILL).saveOne(bill);
        }
    }

    private static String getField(Long onbrdId, String field) {
        DynamicObject bill = getPersonInfo(onbrdId);
        // Values come back as text, so reference fields such as asuperior give the id as text.
        return bill == null ? null : bill.getString(field);
    }
}

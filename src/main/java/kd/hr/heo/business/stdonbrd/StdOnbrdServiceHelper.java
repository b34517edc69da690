package kd.hr.heo.business.stdonbrd;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.heo.business.dbquery.QueryPersonData;

/**
 * The standard onboarding bills, which are onboarding bills (heo_onbrdbill) made in the standard
 * onboarding list.
 */
public class StdOnbrdServiceHelper {

    /**
     * The data service of the standard onboarding bills.
     */
    public static final HRBaseServiceHelper stdOnbrdHelper = new HRBaseServiceHelper("heo_onbrdbill");

    /**
     * The bill's fields that it shows of the person's region, contact and personal data records.
     */
    private static final String[] REGION_FIELDS = {"nativeplace", "regresidencena", "politicalstatus"};

    private static final String[] CONTACT_FIELDS = {"peremail", "live", "liveaddress"};

    private static final String[] PERSONAL_FIELDS = {"birthday", "age", "nationality", "folk", "marriagestatus",
        "procreatstatus", "healthstatus", "isworkexp", "beginservicedate"};

    /**
     * The fields selected ("enrollstatus,auditstatus") of a bill by id as stored, or null.
     */
    public static DynamicObject getOriginalDataById(Long id, String select) {
        return stdOnbrdHelper.queryOriginalOne(select, id);
    }

    /**
     * Writes the person's data that each saved bill shows back into the person's records (the
     * person is the bill id): heo_perregion, heo_contact and heo_personalinfo.
     */
    public static void savePersonOtherInfo(DynamicObject[] bills) {
        savePersonOtherInfo(bills, true);
    }

    /**
     * As savePersonOtherInfo(bills); bills that show no region data of the person (the intern
     * bill) leave heo_perregion as it is.
     */
    public static void savePersonOtherInfo(DynamicObject[] bills, boolean region) {
        // An empty array writes nothing.
        for (DynamicObject bill : bills) {
            // The bill and its person share one id, so the bill id addresses the person's records.
            Long personId = bill.getLong("id");
            // Only the region record depends on the flag. Contact and personal data are always
            // written.
            if (region) {
                QueryPersonData.updatePernontsprop(personId, "heo_perregion", REGION_FIELDS, bill);
            }
            QueryPersonData.updatePernontsprop(personId, "heo_contact", CONTACT_FIELDS, bill);
            QueryPersonData.updatePernontsprop(personId, "heo_personalinfo", PERSONAL_FIELDS, bill);
        }
    }
}

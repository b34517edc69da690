package kd.hr.heo.business.register.dataservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the onboarding bill (heo_onbrdbill) of a person being prepared for entry.
 */
public class PrepareEnrollServiceHelper {

    private static final String ONBRD_BILL = "heo_onbrdbill";

    /**
     * The whole bill by id, or null.
     */
    public static DynamicObject getDataById(Long id) {
        return PreEnrollServiceHelper.getPreEenrollInfo(id);
    }

    /**
     * The fields selected ("name,enrollstatus") of the bill by id, or null.
     */
    public static DynamicObject getDataById(Long id, String select) {
        // Only the fields named in select are read, e.g. "name,enrollstatus". The one-argument
        // form gives the whole bill.
        return new HRBaseServiceHelper(ONBRD_BILL).queryOne(select, new QFilter[]{new QFilter("id", "=", id)});
    }
}

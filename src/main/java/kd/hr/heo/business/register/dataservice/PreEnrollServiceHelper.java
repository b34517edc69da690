package kd.hr.heo.business.register.dataservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads and writes the pre-entry (onboarding) bills, heo_onbrdbill.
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
}

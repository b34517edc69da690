package kd.hr.heo.business.stdonbrd;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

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
     * The fields selected ("enrollstatus,auditstatus") of a bill by id as stored, or null.
     */
    public static DynamicObject getOriginalDataById(Long id, String select) {
        return stdOnbrdHelper.queryOriginalOne(select, id);
    }
}

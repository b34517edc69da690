package kd.hr.heo.business.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The pre-entry statuses (heo_preenrollstatus) and the process steps (heo_preoebpstep) they
 * belong to.
 */
public class PreOeStateServiceHelper {

    private static final String PRE_ENROLL_STATUS = "heo_preenrollstatus";

    /**
     * The ids of the statuses of one step, by the step's code: "1010" (pre-entry) or "1030"
     * (handling). A step's preset number is its code with "_S", as the status list filters it.
     */
    public static Long[] getPreOeState(String stepCode) {
        // Step "1030" matches preset number "1030_S". Ids come in ascending order, and an unknown
        // step gives an empty array.
        DynamicObject[] statuses = new HRBaseServiceHelper(PRE_ENROLL_STATUS).query("id",
            new QFilter[]{new QFilter("preoebpstepid.number", "=", stepCode + "_S")}, "id");
        Long[] ids = new Long[statuses.length];
        for (int i = 0; i < statuses.length; i++) {
            ids[i] = statuses[i].getLong("id");
        }
        return ids;
    }
}

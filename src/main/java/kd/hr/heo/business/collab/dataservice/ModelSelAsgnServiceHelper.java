package kd.hr.heo.business.collab.dataservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The collaboration tasks chosen in a scheme, heo_modelselasgn: one row a task ("assignment", a
 * heo_onbrdcollabasgn) of the scheme "modelid".
 */
public class ModelSelAsgnServiceHelper {

    private static final String MODEL_ASGN = "heo_modelselasgn";

    /**
     * The task rows of one scheme.
     */
    public static DynamicObject[] getModelAsgns(Long modelId) {
        if (modelId == null) {
            // Null gives an empty array, so callers can loop without a check.
            return new DynamicObject[0];
        }
        // No order is given.
        return new HRBaseServiceHelper(MODEL_ASGN).query("id,assignment,modelid",
            new QFilter[]{new QFilter("modelid.id", "=", modelId)});
    }
}

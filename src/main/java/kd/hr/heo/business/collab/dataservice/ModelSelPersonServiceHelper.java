package kd.hr.heo.business.collab.dataservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The handlers chosen in a scheme, heo_modelselperson: one row a user ("person", a bos_user) of
 * one task row of the scheme ("selassignment", a heo_modelselasgn).
 */
public class ModelSelPersonServiceHelper {

    private static final String MODEL_PERSON = "heo_modelselperson";

    /**
     * The handlers of one task row of a scheme.
     */
    public static DynamicObject[] getModelPersons(long modelSelAsgnId) {
        // The id is a primitive, so there is no null case. No order is given.
        return new HRBaseServiceHelper(MODEL_PERSON).query("id,person,selassignment",
            new QFilter[]{new QFilter("selassignment.id", "=", modelSelAsgnId)});
    }
}

package kd.hr.heo.business.file.dataservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.heo.business.dbquery.PersonRecordHelper;

/**
 * The training experience records of the pre-entry file, heo_trainexp: one record a training of
 * the onboarding person named in "person".
 */
public class TrainExpServiceHelper {

    private static final String ENTITY = "heo_trainexp";

    /**
     * The training records of the onboarding person (the onboarding bill's id), as stored.
     */
    public static DynamicObject[] getAllDataByEnrollId(Long enrollId) {
        // Records are matched on the onboarding bill's id in their "person" field, not on a person
        // id.
        return PersonRecordHelper.queryAll(ENTITY, enrollId, null);
    }

    /**
     * Deletes one training record by its id.
     */
    public static void deleteOneData(Long id) {
        // Only the heo_trainexp record of this id is deleted; the person's other sections stay.
        PersonRecordHelper.deleteById(ENTITY, id);
    }
}

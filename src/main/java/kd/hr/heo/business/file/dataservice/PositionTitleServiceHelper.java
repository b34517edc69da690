package kd.hr.heo.business.file.dataservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.heo.business.dbquery.PersonRecordHelper;

/**
 * The professional titles of the pre-entry file, heo_preprotitle: one record a title of the
 * onboarding person named in "person".
 */
public class PositionTitleServiceHelper {

    private static final String ENTITY = "heo_preprotitle";

    /**
     * The title records of the onboarding person (the onboarding bill's id), as stored.
     */
    public static DynamicObject[] getAllDataByEnrollId(Long enrollId) {
        return PersonRecordHelper.queryAll(ENTITY, enrollId, null);
    }

    /**
     * Deletes one title record by its id.
     */
    public static void deleteOneData(Long id) {
        PersonRecordHelper.deleteById(ENTITY, id);
    }
}

package kd.hr.heo.business.file.dataservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.heo.business.dbquery.PersonRecordHelper;

/**
 * The occupational qualifications of the pre-entry file, heo_preocpqual: one record a
 * qualification of the onboarding person named in "person".
 */
public class PositionQualServiceHelper {

    private static final String ENTITY = "heo_preocpqual";

    /**
     * The qualification records of the onboarding person (the onboarding bill's id), as stored.
     */
    public static DynamicObject[] getAllDataByEnrollId(Long enrollId) {
        return PersonRecordHelper.queryAll(ENTITY, enrollId, null);
    }

    /**
     * Deletes one qualification record by its id.
     */
    public static void deleteOneData(Long id) {
        PersonRecordHelper.deleteById(ENTITY, id);
    }
}

package kd.hr.heo.business.file.dataservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.heo.business.dbquery.PersonRecordHelper;

/**
 * The project experience records of the pre-entry file, heo_projectexp: one record a project of
 * the onboarding person named in "person".
 */
public class ProjectExperienceServiceHelper {

    private static final String ENTITY = "heo_projectexp";

    /**
     * The project records of the onboarding person (the onboarding bill's id), as stored.
     */
    public static DynamicObject[] getAllDataByEnrollId(Long enrollId) {
        // Records are matched on the onboarding bill's id in their "person" field, not on a person
        // id.
        return PersonRecordHelper.queryAll(ENTITY, enrollId, null);
    }

    /**
     * Deletes one project record by its id.
     */
    public static void deleteOneData(Long id) {
        // Only the heo_projectexp record of this id is deleted; the person's other sections stay.
        PersonRecordHelper.deleteById(ENTITY, id);
    }
}

package kd.hr.heo.business.file.dataservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.heo.business.dbquery.PersonRecordHelper;

/**
 * The career (work) experience records of the pre-entry file, heo_careerexp: one record a former
 * employment of the onboarding person named in "person".
 */
public class CareerExperienceServiceHelper {

    /**
     * Entity of every query, check and delete here. Records are tied to the person by their
     * "person" field.
     */
    private static final String ENTITY = "heo_careerexp";

    /**
     * The career records of the onboarding person (the onboarding bill's id), as stored.
     */
    public static DynamicObject[] getAllDataByEnrollId(Long enrollId) {
        return PersonRecordHelper.queryAll(ENTITY, enrollId, null);
    }

    /**
     * Deletes one career record by its id.
     */
    public static void deleteOneData(Long id) {
        PersonRecordHelper.deleteById(ENTITY, id);
    }

    /**
     * Whether the onboarding person has any career record.
     */
    public static boolean isExists(Long enrollId) {
        // Checks by the onboarding person, enrollId, not by a career record id.
        return PersonRecordHelper.exists(ENTITY, enrollId);
    }

    /**
     * Deletes the career records of the given onboarding persons.
     */
    public static void deleteData(Long[] enrollIds) {
        PersonRecordHelper.deleteByPersons(ENTITY, enrollIds);
    }

    /**
     * Deletes the career records of one onboarding person.
     */
    public static void deleteData(Long enrollId) {
        // Wraps the single id so one person goes through the same batch delete as many.
        deleteData(new Long[]{enrollId});
    }
}

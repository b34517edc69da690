package kd.hr.heo.business.dbquery;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The social relations of the pre-entry file, heo_socialrel: one record a relative or
 * acquaintance of the onboarding person named in "person" (whether working in the group,
 * isworkingroup, with the employee number).
 */
public class QuerySocialData {

    /**
     * Entity of every read and delete here. Its records point to the onboarding person through
     * their "person" field.
     */
    private static final String SOCIAL_REL = "heo_socialrel";

    /**
     * The person's social relations, as stored.
     */
    public static DynamicObject[] getAllDataByEnrollId(Long enrollId) {
        // enrollId is the onboarding person's id, not a record id. No filter is applied beyond the
        // person.
        return PersonRecordHelper.queryAll(SOCIAL_REL, enrollId, null);
    }

    /**
     * One social relation by its id, or null.
     */
    public static DynamicObject getDataById(Long id) {
        return PersonRecordHelper.loadById(SOCIAL_REL, id);
    }

    /**
     * Deletes one social relation by its id.
     */
    public static void deleteOneData(Long id) {
        PersonRecordHelper.deleteById(SOCIAL_REL, id);
    }
}

package kd.hr.heo.business.file.dataservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.heo.business.dbquery.PersonRecordHelper;

/**
 * The language abilities of the pre-entry file, heo_languages: one record a language of the
 * onboarding person named in "person".
 */
public class LanguagesServiceHelper {

    /**
     * Entity of the query and the delete. Records are tied to the person by their "person" field.
     */
    private static final String ENTITY = "heo_languages";

    /**
     * The language records of the onboarding person (the onboarding bill's id), as stored.
     */
    public static DynamicObject[] getAllDataByEnrollId(Long enrollId) {
        // enrollId is the onboarding person's id, not a record id.
        return PersonRecordHelper.queryAll(ENTITY, enrollId, null);
    }

    /**
     * Deletes one language record by its id.
     */
    public static void deleteOneData(Long id) {
        PersonRecordHelper.deleteById(ENTITY, id);
    }
}

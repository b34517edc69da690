package kd.hr.heo.business.dbquery;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * The region and political data of the pre-entry file, heo_perregion: one record per onboarding
 * person (named in "person") with the native place, birthplace, registered residence
 * (regresidence, an administrative division), political status, party and religion.
 */
public class QueryPerregionData {

    private static final String PERREGION = "heo_perregion";

    /**
     * The region record of the person, or null.
     */
    public static DynamicObject queryPerregion(Long personId) {
        return PersonRecordHelper.queryOne(PERREGION, personId);
    }

    /**
     * Writes the given fields, as the view's model holds them, into the person's record of the
     * entity, making it first where the person has none.
     */
    public static void updatePerregion(Long personId, String entity, String[] fields, IFormView view) {
        // This writes to the entity passed in, not always heo_perregion, and uses the same
        // create-if-missing rule as QueryPersonData.
        QueryPersonData.updatePernontsprop(personId, entity, fields, view);
    }

    /**
     * Deletes the region records of the given persons.
     */
    public static void deletePerregion(Long[] personIds) {
        PersonRecordHelper.deleteByPersons(PERREGION, personIds);
    }

    /**
     * Deletes the region record of one person.
     */
    public static void deletePerregion(Long personId) {
        // A null person deletes nothing, because deleteByPersons drops null ids.
        deletePerregion(new Long[]{personId});
    }
}

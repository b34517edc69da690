package kd.hr.heo.business.file.dataservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.heo.business.dbquery.PersonRecordHelper;

/**
 * The bank cards of the pre-entry file, heo_bankcard: one record a card of the onboarding person
 * named in "person".
 */
public class BankInfoServiceHelper {

    /**
     * Entity of every query, check and delete here. Records are tied to the person by their
     * "person" field.
     */
    private static final String ENTITY = "heo_bankcard";

    /**
     * The bank cards of the onboarding person (the onboarding bill's id), as stored.
     */
    public static DynamicObject[] getAllDataByEnrollId(Long enrollId) {
        return PersonRecordHelper.queryAll(ENTITY, enrollId, null);
    }

    /**
     * Deletes one bank card record by its id.
     */
    public static void deleteOneData(Long id) {
        PersonRecordHelper.deleteById(ENTITY, id);
    }

    /**
     * Whether the onboarding person has any bank card record.
     */
    public static boolean isExists(Long enrollId) {
        // Checks by the onboarding person, enrollId, not by a card record id.
        return PersonRecordHelper.exists(ENTITY, enrollId);
    }

    /**
     * Deletes the bank cards of the given onboarding persons.
     */
    public static void deleteData(Long[] enrollIds) {
        PersonRecordHelper.deleteByPersons(ENTITY, enrollIds);
    }

    /**
     * Deletes the bank cards of one onboarding person.
     */
    public static void deleteData(Long enrollId) {
        // Wraps the single id so one person goes through the same batch delete as many.
        deleteData(new Long[]{enrollId});
    }
}

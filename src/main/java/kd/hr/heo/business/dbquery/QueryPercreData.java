package kd.hr.heo.business.dbquery;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The certificates (identity documents) of the pre-entry file, heo_percre: one record a
 * certificate of the onboarding person named in "person", with its type (credentialstype),
 * number (code), holder name (cardname) and validity; the one flagged "ismajor" is the person's
 * identity.
 */
public class QueryPercreData {

    private static final String PERCRE = "heo_percre";

    /**
     * The person's main certificate: the one flagged "ismajor", or else the first one stored;
     * null where the person has none.
     */
    public static DynamicObject queryPercreInfo(Long personId) {
        DynamicObject[] percres = queryPercre(personId);
        // The first record after the ismajor sort is the flagged one. If no record is flagged, the
        // first one in the query's order is returned.
        return percres.length == 0 ? null : percres[0];
    }

    /**
     * All certificates of the person, the main one first.
     */
    public static DynamicObject[] queryPercre(Long personId) {
        // A descending sort puts true before false, so the flagged certificate leads the list.
        return PersonRecordHelper.queryAll(PERCRE, personId, "ismajor desc");
    }

    /**
     * Whether the person has any certificate.
     */
    public static boolean isExists(Long personId) {
        return PersonRecordHelper.exists(PERCRE, personId);
    }

    /**
     * Deletes the certificates of the given persons.
     */
    public static void deletePercre(Long[] personIds) {
        PersonRecordHelper.deleteByPersons(PERCRE, personIds);
    }

    /**
     * Deletes the certificates of one person.
     */
    public static void deletePercre(Long personId) {
        // A null person deletes nothing, because deleteByPersons drops null ids.
        deletePercre(new Long[]{personId});
    }
}

package kd.hr.heo.business.dbquery;

import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The personal data of the pre-entry file, heo_personalinfo: one record per onboarding person
 * (named in "person") with the name, birthday, age, gender, nationality, folk, marriage and
 * health data and whether the person has worked before (isworkexp, beginservicedate). The
 * person's identity is the main certificate of heo_percre.
 */
public class QueryPersonData {

    private static final String PERSONAL_INFO = "heo_personalinfo";

    /**
     * Named here because update treats this entity differently: it writes to the main certificate
     * instead of the person's first record.
     */
    private static final String PERCRE = "heo_percre";

    /**
     * The personal data fields of the personal data pages.
     */
    private static final String[] PERSONAL_FIELDS = {"name", "nameen", "formername", "nativename", "title",
        "birthday", "height", "bloodtype", "beginservicedate", "healthstatus", "marriagestatus", "procreatstatus",
        "gender", "age", "constellation", "zodiac", "nationality", "folk", "isworkexp", "nativenameen"};

    /**
     * The region fields of the personal data pages, kept in heo_perregion.
     */
    private static final String[] REGION_FIELDS = {"nativeplace", "politicalstatus", "party", "joinpartydate",
        "religion", "birthplace", "regresidence", "regresidencena"};

    /**
     * The certificate fields of the personal data pages, kept in the main certificate.
     */
    private static final String[] CERT_FIELDS = {"credentialstype", "code"};

    /**
     * The personal data record of the person, or null.
     */
    public static DynamicObject queryPernontsprop(Long personId) {
        return PersonRecordHelper.queryOne(PERSONAL_INFO, personId);
    }

    /**
     * The person's identity: the main certificate, with its type (credentialstype) and number
     * (code); null where the person has no certificate.
     */
    public static DynamicObject queryPeridentity(Long personId) {
        return QueryPercreData.queryPercreInfo(personId);
    }

    /**
     * The person's certificate record (the main one), or null.
     */
    public static DynamicObject queryPercre(Long personId) {
        return QueryPercreData.queryPercreInfo(personId);
    }

    /**
     * Writes the given fields, as the view's model holds them, into the person's record of the
     * entity (for heo_percre the main certificate), making the record first where the person has
     * none. A base data value is stored by its id.
     */
    public static void updatePernontsprop(Long personId, String entity, String[] fields, IFormView view) {
        // The form model's getValue reads each field. A base data value arrives as a DynamicObject
        // and is stored by its id.
        update(personId, entity, fields, view.getModel()::getValue);
    }

    /**
     * Writes the given fields, as the source record (a bill, a page's record) holds them, into the
     * person's record of the entity, as updatePernontsprop does with a view's model.
     */
    public static void updatePernontsprop(Long personId, String entity, String[] fields, DynamicObject source) {
        update(personId, entity, fields, source::get);
    }

    /**
     * Takes personal data that a page of the information collection saved as a record of its own
     * (heo_personalinfo, naming the person) into the person's records, as the template page's
     * BaseInfoEdit saves them: the personal fields into the person's own personal data record,
     * the region fields into heo_perregion and the certificate fields into the main certificate.
     * Where the person had a personal data record before, the page's record is dropped.
     */
    public static void savePageRecord(DynamicObject saved) {
        // The person's id must be set on the saved record, and its primary key must be a Long for
        // the cast below.
        Long personId = saved.getLong(PersonRecordHelper.PERSON);
        // Read before any write, so "own" is the record that existed before this call. If the
        // page's record is the first one stored, it is its own record.
        DynamicObject own = queryPernontsprop(personId);
        // The region and certificate fields are written in every case, whether or not the person
        // already had a personal data record.
        update(personId, "heo_perregion", REGION_FIELDS, saved::get);
        update(personId, PERCRE, CERT_FIELDS, saved::get);
        // Copies only when a different record exists. When "own" is null or is the saved record,
        // the saved record stays as the person's personal data and nothing is deleted.
        if (own != null && !own.getPkValue().equals(saved.getPkValue())) {
            update(personId, PERSONAL_INFO, PERSONAL_FIELDS, saved::get);
            // Deleted only after its fields have been copied into "own", so a failed copy leaves
            // the page's record in place.
            PersonRecordHelper.deleteById(PERSONAL_INFO, (Long) saved.getPkValue());
        }
    }

    private static void update(Long personId, String entity, String[] fields, Function<String, Object> values) {
        if (personId == null) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entity);
        // For heo_percre this writes to the main certificate. For any other entity it writes to
        // the person's first record as stored.
        DynamicObject record = PERCRE.equals(entity)
            ? QueryPercreData.queryPercreInfo(personId) : PersonRecordHelper.queryOne(entity, personId);
        if (record == null) {
            record = serviceHelper.generateEmptyDynamicObject();
            record.set(PersonRecordHelper.PERSON, personId);
            if (PERCRE.equals(entity)) {
                // A certificate created here is flagged as main, so queryPercreInfo picks it on
                // the next call.
                record.set("ismajor", true);
            }
        }
        for (String field : fields) {
            Object value = values.apply(field);
            if (value instanceof DynamicObject) {
                // A reference is stored by its "id". Any other value, null included, is set as it
                // is.
                value = ((DynamicObject) value).getLong("id");
            }
            record.set(field, value);
        }
        // One save covers both cases, inserting a new record or updating an existing one.
        serviceHelper.saveOne(record);
    }

    /**
     * Deletes the personal data of the given persons.
     */
    public static void deletePerson(Long[] personIds) {
        PersonRecordHelper.deleteByPersons(PERSONAL_INFO, personIds);
    }

    /**
     * Deletes the personal data of one person.
     */
    public static void deletePerson(Long personId) {
        deletePerson(new Long[]{personId});
    }
}

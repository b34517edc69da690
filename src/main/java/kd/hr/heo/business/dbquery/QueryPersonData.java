package kd.hr.heo.business.dbquery;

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

    private static final String PERCRE = "heo_percre";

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
        if (personId == null) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entity);
        DynamicObject record = PERCRE.equals(entity)
            ? QueryPercreData.queryPercreInfo(personId) : PersonRecordHelper.queryOne(entity, personId);
        if (record == null) {
            record = serviceHelper.generateEmptyDynamicObject();
            record.set(PersonRecordHelper.PERSON, personId);
            if (PERCRE.equals(entity)) {
                record.set("ismajor", true);
            }
        }
        for (String field : fields) {
            Object value = view.getModel().getValue(field);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getLong("id");
            }
            record.set(field, value);
        }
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

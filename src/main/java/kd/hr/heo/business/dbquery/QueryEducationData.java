package kd.hr.heo.business.dbquery;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The education records of the pre-entry file, heo_educationexp: one record a school of the
 * onboarding person named in "person", with its education (a diploma), admission and graduation
 * dates (admissiondate, gradutiondate) and the "ishighestdegree" flag that one record of the
 * person carries.
 */
public class QueryEducationData {

    private static final String EDUCATION = "heo_educationexp";

    private static final String HIGHEST = "ishighestdegree";

    /**
     * The person's education records, as stored.
     */
    public static DynamicObject[] getAllDataByEnrollId(Long enrollId) {
        return PersonRecordHelper.queryAll(EDUCATION, enrollId, null);
    }

    /**
     * The person's education records, the latest admission first.
     */
    public static DynamicObject[] getAllDataOrderByStartDate(Long enrollId) {
        // Sorted by admission date descending, so the most recent school comes first.
        return PersonRecordHelper.queryAll(EDUCATION, enrollId, "admissiondate desc");
    }

    /**
     * One education record by its id, or null.
     */
    public static DynamicObject getDataById(Long id) {
        return PersonRecordHelper.loadById(EDUCATION, id);
    }

    /**
     * The person's record flagged as the highest degree, or null.
     */
    public static DynamicObject queryPersonHighestEduInfo(Long personId) {
        if (personId == null) {
            return null;
        }
        // Filters on the flag as well as the person, so a person with no flagged record gives null
        // even when they have other education records.
        return new HRBaseServiceHelper(EDUCATION).queryOne("id,education,ishighestdegree", new QFilter[]{
            new QFilter(PersonRecordHelper.PERSON, "=", personId), new QFilter(HIGHEST, "=", true)});
    }

    /**
     * Unsets the highest-degree flag on the person's other records, so that the record of the
     * given id stays the only highest degree.
     */
    public static void updateIsHighdegree(Long personId, Long eduId) {
        // A null person changes nothing.
        if (personId == null) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(EDUCATION);
        QFilter filter = new QFilter(PersonRecordHelper.PERSON, "=", personId).and(new QFilter(HIGHEST, "=", true));
        // With no id to keep, every flagged record of the person is unset. With eduId 3 and
        // records 1 and 3 flagged, only record 1 is unset.
        if (eduId != null) {
            filter.and(new QFilter("id", "!=", eduId));
        }
        // Only the flag is selected, because the flag is the only field this method changes.
        DynamicObject[] others = serviceHelper.query(HIGHEST, new QFilter[]{filter});
        for (DynamicObject other : others) {
            other.set(HIGHEST, false);
        }
        serviceHelper.update(others);
    }

    /**
     * Whether the person has any education record.
     */
    public static boolean isExists(Long enrollId) {
        return PersonRecordHelper.exists(EDUCATION, enrollId);
    }

    /**
     * Deletes one education record by its id.
     */
    public static void deleteOneData(Long id) {
        PersonRecordHelper.deleteById(EDUCATION, id);
    }

    /**
     * Deletes the education records of the given persons.
     */
    public static void deleteData(Long[] enrollIds) {
        PersonRecordHelper.deleteByPersons(EDUCATION, enrollIds);
    }

    /**
     * Deletes the education records of one person.
     */
    public static void deleteData(Long enrollId) {
        // A null id becomes [null], which deleteByPersons drops, so nothing is deleted.
        deleteData(new Long[]{enrollId});
    }
}

package kd.hr.heo.business.dbquery;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The records that an onboarding person owns in the pre-entry file: each section of the file
 * (personal data, region, certificates, contact, education, career ...) is an entity whose
 * records name their person, the onboarding bill's id, in "person". The section helpers of the
 * file and the queries of this package read and delete them through this class.
 */
public final class PersonRecordHelper {

    /**
     * The field of a section record that holds the onboarding person's id.
     */
    public static final String PERSON = "person";

    private PersonRecordHelper() {
    }

    /**
     * The person's records in the entity, sorted by "field [asc|desc]" where an order is given,
     * else as stored; none for a null person.
     */
    public static DynamicObject[] queryAll(String entity, Long personId, String orderBy) {
        // A null person returns no records and runs no query, so exists and queryOne give false
        // and null.
        if (personId == null) {
            return new DynamicObject[0];
        }
        // Only "id" is selected. The records come back as stubs for counting, picking or deleting,
        // not for reading other fields.
        return new HRBaseServiceHelper(entity).query("id", new QFilter[]{new QFilter(PERSON, "=", personId)}, orderBy);
    }

    /**
     * The person's first record in the entity, or null.
     */
    public static DynamicObject queryOne(String entity, Long personId) {
        DynamicObject[] records = queryAll(entity, personId, null);
        // With no order given, "first" is simply the first record as stored.
        return records.length == 0 ? null : records[0];
    }

    /**
     * Whether the person has any record in the entity.
     */
    public static boolean exists(String entity, Long personId) {
        return queryAll(entity, personId, null).length > 0;
    }

    /**
     * One record of the entity by its id, or null.
     */
    public static DynamicObject loadById(String entity, Long id) {
        if (id == null) {
            return null;
        }
        return new HRBaseServiceHelper(entity).loadSingle(id);
    }

    /**
     * Deletes one record of the entity by its id.
     */
    public static void deleteById(String entity, Long id) {
        // A null id deletes nothing.
        if (id != null) {
            new HRBaseServiceHelper(entity).deleteOne(id);
        }
    }

    /**
     * Deletes every record of the entity that belongs to one of the given persons.
     */
    public static void deleteByPersons(String entity, Long[] personIds) {
        if (personIds == null || personIds.length == 0) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        // Null ids are dropped: [5, null, 7] deletes the records of 5 and 7. [null] deletes
        // nothing, which is how the single-person overloads treat a null person.
        for (Long personId : personIds) {
            if (personId != null) {
                ids.add(personId);
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entity);
        DynamicObject[] records = serviceHelper.query("id", new QFilter[]{new QFilter(PERSON, "in", ids)});
        // Each record is deleted by its own call, so records deleted before a failure stay
        // deleted.
        for (DynamicObject record : records) {
            serviceHelper.deleteOne(record.getPkValue());
        }
    }
}

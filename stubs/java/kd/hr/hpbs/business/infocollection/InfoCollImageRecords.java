// Stand-in for the HR person-basics module's records of pictures a candidate uploaded for
// recognition (person, page, the card's id as pageid, uid, appendix, isuse, isretain), one
// entity per kind of picture, kept in the store.
package kd.hr.hpbs.business.infocollection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class InfoCollImageRecords {
    private final HRBaseServiceHelper records;

    InfoCollImageRecords(String entity) {
        records = new HRBaseServiceHelper(entity);
    }

    DynamicObject queryByPerson(Long personId, String page, Long pageId) {
        return records.queryOne("id", new QFilter[]{new QFilter("person", "=", personId),
            new QFilter("page", "=", page), new QFilter("pageid", "=", pageId)});
    }

    DynamicObject queryByUid(Long personId, String page, String uid) {
        return records.queryOne("id", new QFilter[]{new QFilter("person", "=", personId),
            new QFilter("page", "=", page), new QFilter("uid", "=", uid)});
    }

    /** Marks whether the card still uses the picture's recognised values. */
    void updateUseStatus(Boolean use, DynamicObject record) {
        if (record != null) {
            record.set("isuse", use);
            records.updateOne(record);
        }
    }

    /** The picture now belongs to the saved card of this id and is kept. */
    void updateStatus(DynamicObject record, Long cardId) {
        if (record != null) {
            record.set("pageid", cardId);
            record.set("isretain", true);
            records.updateOne(record);
        }
    }

    void removeByUid(Long personId, String uid, String pageInfo) {
        records.deleteByFilter(new QFilter[]{new QFilter("person", "=", personId), new QFilter("uid", "=", uid)});
    }

    void removeImageRecore(Long personId, String page, String uid) {
        records.deleteByFilter(new QFilter[]{new QFilter("person", "=", personId),
            new QFilter("page", "=", page), new QFilter("uid", "=", uid)});
    }

    void removeByPerson(Long personId, String page, String appendix, Long pageId) {
        records.deleteByFilter(new QFilter[]{new QFilter("person", "=", personId), new QFilter("page", "=", page),
            new QFilter("appendix", "=", appendix), new QFilter("pageid", "=", pageId)});
    }
}

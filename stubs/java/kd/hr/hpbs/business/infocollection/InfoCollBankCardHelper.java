// Stand-in for the HR person-basics module's uploaded bank card pictures of a candidate.
package kd.hr.hpbs.business.infocollection;

import kd.bos.dataentity.entity.DynamicObject;

public class InfoCollBankCardHelper {
    private static final InfoCollImageRecords RECORDS = new InfoCollImageRecords("hpbs_collbankcardimg");

    public static DynamicObject queryByPerson(Long personId, String page, Long pageId) {
        return RECORDS.queryByPerson(personId, page, pageId);
    }

    public static DynamicObject queryByUid(Long personId, String page, String uid) {
        return RECORDS.queryByUid(personId, page, uid);
    }

    public static void updateUseStatus(Boolean use, DynamicObject record) {
        RECORDS.updateUseStatus(use, record);
    }

    public static void updateStatus(DynamicObject record, Long cardId) {
        RECORDS.updateStatus(record, cardId);
    }

    public static void removeByUid(Long personId, String uid, String pageInfo) {
        RECORDS.removeByUid(personId, uid, pageInfo);
    }

    public static void removeImageRecore(Long personId, String page, String uid) {
        RECORDS.removeImageRecore(personId, page, uid);
    }

    public static void removeByPerson(Long personId, String page, String appendix, Long pageId) {
        RECORDS.removeByPerson(personId, page, appendix, pageId);
    }
}

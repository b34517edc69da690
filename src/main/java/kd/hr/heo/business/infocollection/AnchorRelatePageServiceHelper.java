package kd.hr.heo.business.infocollection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.heo.business.dbquery.PersonRecordHelper;

/**
 * The anchor pages of the information collection pages, heo_anchorrelatepage: one row a section
 * of a collection page ("pagenumber", the form id of the page) in the order "pageseq", with the
 * forms that show it ("viewpage"), edit it ("editpage") and the entity that keeps its records
 * ("basepage", records naming their onboarding person in "person"); enabled rows only.
 */
public class AnchorRelatePageServiceHelper {

    private static final String ANCHOR = "heo_anchorrelatepage";

    private static final String FIELDS = "id,number,name,basepage,viewpage,editpage,pageseq,pagenumber,status,"
        + "enable,ismustinput,logourl,logourlcolor";

    /**
     * The page-cache key under which the caller is told to refresh the collection page.
     */
    private static final String REFRESH = "refresh";

    /**
     * The anchors of one collection page, in their order.
     */
    public static DynamicObject[] selAnchorRelate(String pagenumber) {
        return new HRBaseServiceHelper(ANCHOR).query(FIELDS, new QFilter[]{new QFilter("pagenumber", "=", pagenumber),
            new QFilter("enable", "=", "1")}, "pageseq");
    }

    /**
     * The anchor at the given place ("pageseq") of its page, or null.
     */
    public static DynamicObject selAnchorRelateByPageSeq(String pageSeq) {
        // Only digits, with blanks around them allowed, reach the query, so text such as "2a" or
        // "" gives null. Digits beyond the int range still reach Integer.valueOf and throw
        // NumberFormatException.
        if (pageSeq == null || !pageSeq.trim().matches("\\d+")) {
            return null;
        }
        return new HRBaseServiceHelper(ANCHOR).queryOne(FIELDS, new QFilter[]{
            new QFilter("pageseq", "=", Integer.valueOf(pageSeq.trim())), new QFilter("enable", "=", "1")});
    }

    /**
     * The records of a section (its base entity) that belong to the onboarding person.
     */
    public static DynamicObject[] selectMultiData(String basepage, Long personId) {
        // A blank base entity has no records to look up. The empty array lets callers loop without
        // a null check.
        if (basepage == null || basepage.trim().isEmpty()) {
            return new DynamicObject[0];
        }
        return PersonRecordHelper.queryAll(basepage, personId, null);
    }

    /**
     * Deletes one record of a section (its base entity) of a collection page. Where the person
     * (the record's, else the view's custom parameter "id") has no record of the section left,
     * the section has turned empty and "refresh" is put into the given page cache, telling the
     * caller to refresh the collection page; otherwise it is taken out. The record is found by
     * its base entity and id alone; the collection page (pagenumber) it is shown on is not needed.
     */
    public static void deleteMultiData(IFormView view, String basepage, String pagenumber, Long id,
        IPageCache pageCache) {
        if (basepage == null || basepage.trim().isEmpty() || id == null) {
            return;
        }
        // The record is loaded before it is deleted, because its person cannot be read afterwards.
        DynamicObject record = PersonRecordHelper.loadById(basepage, id);
        Long personId = null;
        // A stored person of 0 counts as none, so the person then comes from the view's "id"
        // parameter.
        if (record != null && record.getLong(PersonRecordHelper.PERSON) != 0L) {
            personId = record.getLong(PersonRecordHelper.PERSON);
        } else if (view != null && view.getFormShowParameter().getCustomParam("id") != null) {
            // The parameter is parsed from its text; a value that is not a number throws
            // NumberFormatException.
            personId = Long.valueOf(view.getFormShowParameter().getCustomParam("id").toString());
        }
        PersonRecordHelper.deleteById(basepage, id);
        // Without a page cache the record is still deleted; only the refresh signal is skipped.
        if (pageCache == null) {
            return;
        }
        // Where no person is known, the key is taken out and no refresh is asked for.
        if (personId != null && !PersonRecordHelper.exists(basepage, personId)) {
            pageCache.put(REFRESH, "true");
        } else {
            pageCache.remove(REFRESH);
        }
    }
}

package kd.hr.heo.business.basedata;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Records the footprints of an onboarding: one heo_enrollfootprintrecord row per bill and step,
 * with the pre-entry status reached, the entry status, the time and the user.
 */
public class FootPrintRecodeServiceHelper {

    private static final String FOOTPRINT = "heo_enrollfootprintrecord";

    /**
     * A footprint for each of the onboarding bills of the given ids.
     */
    public static void saveBPRecord(Object[] ids, String preEnrollStatusId, String enrollStatus) {
        // The creator is the current user.
        saveRecords(ids, preEnrollStatusId, enrollStatus, RequestContext.get().getCurrUserId());
    }

    /**
     * A footprint for each of the onboarding bills of the given ids, made by the person
     * themselves on the collection portal: it has no creator.
     */
    public static void saveBPRecordForGuest(Object[] ids, String preEnrollStatusId, String enrollStatus) {
        // A null creator marks the footprint as made by the person rather than by a user.
        saveRecords(ids, preEnrollStatusId, enrollStatus, null);
    }

    /**
     * A footprint for one onboarding bill.
     */
    public static void saveBPRecord(DynamicObject onbrdBill, String preEnrollStatusId, String enrollStatus) {
        // The bill's primary key goes through the same path as a list of ids.
        saveBPRecord(new Object[]{onbrdBill.getPkValue()}, preEnrollStatusId, enrollStatus);
    }

    private static void saveRecords(Object[] ids, String preEnrollStatusId, String enrollStatus, Long creator) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(FOOTPRINT);
        DynamicObject[] records = new DynamicObject[ids.length];
        for (int i = 0; i < ids.length; i++) {
            DynamicObject record = serviceHelper.generateEmptyDynamicObject();
            // Ids may be numbers or text. A non-numeric id throws NumberFormatException before
            // anything is saved.
            record.set("bpid", Long.valueOf(ids[i].toString()));
            // The status id must be numeric text; null or other text throws NumberFormatException.
            record.set("preenrollstatus", Long.valueOf(preEnrollStatusId));
            record.set("enrollstatus", enrollStatus);
            record.set("createtime", new Date());
            record.set("creator", creator);
            records[i] = record;
        }
        // All footprints go in one save. An empty id array saves nothing.
        serviceHelper.save(records);
    }
}

package kd.hr.heo.business.file.dataservice;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;

/**
 * Syncs the pre-entry file of an onboarding person to the person (employee relation) file,
 * hr_personfile: one file per onboarding bill, "pending" until it takes effect, "effective", or
 * "discarded" when the onboarding ends.
 */
public class PersonFileSyncServiceHelper {

    private static final String PERSON_FILE = "hr_personfile";

    /**
     * The employee-relation history entities of the person (employment, company, department,
     * position, organisation, entry and job): each holds one row per change event, "ce", with the
     * date it starts from.
     */
    private static final String[] HISTORY_ENTITIES = {"hers_employeehis", "hers_cmpemphis", "hers_depemphis",
        "hers_empposorgrelhis", "hers_emporgrelallhis", "hers_empentrelhis", "hers_empjobrelhis"};

    /**
     * The fields of the onboarding bill that the person file takes over, each as "file field" or
     * "file field:bill field" where the bill names it otherwise (the mobile and the e-mail).
     */
    private static final String[] SYNCED_FIELDS = {"name", "empnumber", "gender", "phone:mobile", "peremail:email",
        "certificatenumber", "aadminorg", "aposition", "ajob", "effectdate"};

    /**
     * Copies the onboarding bill's person data into the person's file, making the file first
     * where none exists.
     */
    public static void saveOrUpdatePreenrollToPersonFile(Long onbrdId) {
        DynamicObject onbrdBill = PreEnrollServiceHelper.getPreEenrollInfo(onbrdId);
        if (onbrdBill == null) {
            // Fails before the person file is read or written.
            throw new IllegalArgumentException("no onboarding bill " + onbrdId);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PERSON_FILE);
        serviceHelper.saveOne(syncFile(serviceHelper, onbrdBill, onbrdId));
    }

    /**
     * Takes the person file of the onboarding into effect.
     */
    public static void effectFilePlayBeauty(Long onbrdId) {
        // Does nothing where the onboarding has no file yet.
        setStatus(onbrdId, "effective");
    }

    /**
     * Discards the person file of the onboarding, where one was made.
     */
    public static void discardERFile(Long onbrdId) {
        // Does nothing where no file was made.
        setStatus(onbrdId, "discarded");
    }

    private static void setStatus(Long onbrdId, String status) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PERSON_FILE);
        DynamicObject file = getFile(serviceHelper, onbrdId);
        if (file != null) {
            file.set("filestatus", status);
            file.set("modifytime", new Date());
            serviceHelper.saveOne(file);
        }
    }

    /**
     * Takes into effect at once the person file of a bill of another onboarding kind (e.g. a
     * labour dispatch bill, heo_labdispchbill): the file takes over the bill's person data and
     * becomes effective, a change event of the bill is recorded in the event entity (sourcebill,
     * sourceentity), and each employee-relation history entity gets a row of that event ("ce")
     * starting on the bill's effective date.
     */
    public static void effectERFile(Long billId, String eventEntity, String billEntity) {
        DynamicObject bill = new HRBaseServiceHelper(billEntity).loadSingle(billId);
        if (bill == null) {
            // Fails before any file, event or history row is written.
            throw new IllegalArgumentException("no " + billEntity + " bill " + billId);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PERSON_FILE);
        // The bill id stands in "onbrd", so the file is found and made by billId, as for an
        // onboarding bill.
        DynamicObject file = syncFile(serviceHelper, bill, billId);
        // Effective at once, so a new file skips the pending status syncFile gives it.
        file.set("filestatus", "effective");
        serviceHelper.saveOne(file);

        // The file is saved before the event and history rows. A failure after this point leaves
        // the file already effective.
        Date startDate = bill.getDate("effectdate");
        Object eventId = saveEvent(eventEntity, billEntity, billId, startDate);
        for (String historyEntity : HISTORY_ENTITIES) {
            HRBaseServiceHelper historyHelper = new HRBaseServiceHelper(historyEntity);
            // One row per event in each history entity. Running again for the same bill updates
            // the start date rather than adding rows.
            DynamicObject row = historyHelper.queryOne("id", new QFilter[]{new QFilter("ce", "=", eventId)});
            if (row == null) {
                row = historyHelper.generateEmptyDynamicObject();
                row.set("ce", eventId);
                // "person" is set only on a new row and holds the bill id.
                row.set("person", billId);
            }
            row.set("startdate", startDate);
            historyHelper.saveOne(row);
        }
    }

    /**
     * The bill's change event in the event entity, made where the bill has none yet; returns its
     * id.
     */
    private static Object saveEvent(String eventEntity, String billEntity, Long billId, Date effectDate) {
        HRBaseServiceHelper eventHelper = new HRBaseServiceHelper(eventEntity);
        // Found by the pair of bill id and entity, so the same id in two bill entities gives two
        // events.
        DynamicObject event = eventHelper.queryOne("id", new QFilter[]{
            new QFilter("sourcebill", "=", billId), new QFilter("sourceentity", "=", billEntity)});
        if (event == null) {
            event = eventHelper.generateEmptyDynamicObject();
            event.set("sourcebill", billId);
            event.set("sourceentity", billEntity);
            // createtime is set only on creation; effectdate is rewritten on every call.
            event.set("createtime", new Date());
        }
        event.set("effectdate", effectDate);
        eventHelper.saveOne(event);
        // Read after saveOne, so a new event has its id here.
        return event.getPkValue();
    }

    /**
     * The person file of the bill, made pending where none exists, with the bill's person data
     * copied in; not saved yet.
     */
    private static DynamicObject syncFile(HRBaseServiceHelper serviceHelper, DynamicObject bill, Long billId) {
        DynamicObject file = getFile(serviceHelper, billId);
        if (file == null) {
            file = serviceHelper.generateEmptyDynamicObject();
            file.set("onbrd", billId);
            // Only a new file starts pending. An existing file keeps its status.
            file.set("filestatus", "pending");
        }
        for (String field : SYNCED_FIELDS) {
            // "phone:mobile" splits to ["phone","mobile"], so the file's phone takes the bill's
            // mobile. "name" splits to ["name"], and both indexes point at it.
            String[] fileBill = field.split(":");
            file.set(fileBill[0], bill.get(fileBill[fileBill.length - 1]));
        }
        file.set("modifytime", new Date());
        return file;
    }

    private static DynamicObject getFile(HRBaseServiceHelper serviceHelper, Long onbrdId) {
        return serviceHelper.queryOne("id", new QFilter[]{new QFilter("onbrd", "=", onbrdId)});
    }
}

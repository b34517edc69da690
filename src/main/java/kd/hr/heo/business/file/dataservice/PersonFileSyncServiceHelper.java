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
     * The fields of the onboarding bill that the person file takes over.
     */
    private static final String[] SYNCED_FIELDS = {"name", "empnumber", "gender", "phone", "peremail",
        "certificatenumber", "aadminorg", "aposition", "ajob", "effectdate"};

    /**
     * Copies the onboarding bill's person data into the person's file, making the file first
     * where none exists.
     */
    public static void saveOrUpdatePreenrollToPersonFile(Long onbrdId) {
        DynamicObject onbrdBill = PreEnrollServiceHelper.getPreEenrollInfo(onbrdId);
        if (onbrdBill == null) {
            throw new IllegalArgumentException("no onboarding bill " + onbrdId);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PERSON_FILE);
        DynamicObject file = getFile(serviceHelper, onbrdId);
        if (file == null) {
            file = serviceHelper.generateEmptyDynamicObject();
            file.set("onbrd", onbrdId);
            file.set("filestatus", "pending");
        }
        for (String field : SYNCED_FIELDS) {
            file.set(field, onbrdBill.get(field));
        }
        file.set("modifytime", new Date());
        serviceHelper.saveOne(file);
    }

    /**
     * Takes the person file of the onboarding into effect.
     */
    public static void effectFilePlayBeauty(Long onbrdId) {
        setStatus(onbrdId, "effective");
    }

    /**
     * Discards the person file of the onboarding, where one was made.
     */
    public static void discardERFile(Long onbrdId) {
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

    private static DynamicObject getFile(HRBaseServiceHelper serviceHelper, Long onbrdId) {
        return serviceHelper.queryOne("id", new QFilter[]{new QFilter("onbrd", "=", onbrdId)});
    }
}

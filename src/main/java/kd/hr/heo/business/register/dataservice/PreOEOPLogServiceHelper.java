package kd.hr.heo.business.register.dataservice;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The operation log of an onboarding person, heo_preoeoplog: one row per operation ("1" logged
 * in to the collection platform, "2" edited a part of the file, "3" submitted the registration),
 * with its description, the bill (peronbrdid), the user who did it (userid; none where the person
 * did it themselves) and the time.
 */
public class PreOEOPLogServiceHelper {

    private static final String OPERATION_LOG = "heo_preoeoplog";

    /**
     * Logs one operation on an onboarding bill; a user id that is null or not positive means no
     * user.
     */
    public static void savePerOEOLog(String operation, String description, Long onbrdId, Long userId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(OPERATION_LOG);
        DynamicObject log = serviceHelper.generateEmptyDynamicObject();
        log.set("operation", operation);
        // A null description is stored as empty text, not null.
        log.set("description", new OrmLocaleValue(description == null ? "" : description));
        log.set("peronbrdid", onbrdId);
        // A user id of 0 or below is stored as null, the same as no user.
        log.set("userid", userId == null || userId <= 0L ? null : userId);
        log.set("createtime", new Date());
        serviceHelper.saveOne(log);
    }

    /**
     * The operations logged on an onboarding bill, oldest first.
     */
    public static DynamicObject[] selPerOEOLog(Long onbrdId) {
        return new HRBaseServiceHelper(OPERATION_LOG).query("id,operation,description,peronbrdid,userid,createtime",
            new QFilter[]{new QFilter("peronbrdid", "=", onbrdId)}, "createtime asc");
    }
}

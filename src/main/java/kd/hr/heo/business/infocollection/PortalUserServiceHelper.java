package kd.hr.heo.business.infocollection;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The accounts of the onboarding persons on the registration portal, heo_portaluser: one account
 * a mobile number ("number") with its hashed password ("password"), enabled ("enable" "1") or
 * disabled ("0"). A number may have old, disabled accounts beside its enabled one.
 */
public class PortalUserServiceHelper {

    private static final String PORTAL_USER = "heo_portaluser";

    private static final String ENABLED = "1";

    private static final String DISABLED = "0";

    /**
     * The account of the number with the given hashed password, the enabled one where there are
     * several; null where none matches.
     */
    public static DynamicObject selUser(String number, String encryption) {
        if (number == null || encryption == null) {
            return null;
        }
        DynamicObject[] users = new HRBaseServiceHelper(PORTAL_USER).query("id,number,password,enable",
            new QFilter[]{new QFilter("number", "=", number), new QFilter("password", "=", encryption)});
        // An enabled account wins over disabled ones with the same number and password. Only where
        // none is enabled is the first disabled one returned, so a non-null result may still be
        // disabled.
        for (DynamicObject user : users) {
            if (ENABLED.equals(user.getString("enable"))) {
                return user;
            }
        }
        return users.length == 0 ? null : users[0];
    }

    /**
     * Disables the enabled accounts of the given numbers, so that their old passwords no longer
     * log in (before new accounts are made, or when a person's mobile changes).
     */
    public static void updateEnable(String[] numbers) {
        List<String> list = new ArrayList<>();
        if (numbers != null) {
            for (String number : numbers) {
                // Null and blank numbers are dropped. A null or all-blank array touches nothing.
                if (number != null && !number.trim().isEmpty()) {
                    list.add(number);
                }
            }
        }
        if (list.isEmpty()) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PORTAL_USER);
        // Only enabled accounts are loaded, so accounts that are already disabled are not saved
        // again.
        DynamicObject[] users = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("number", "in", list),
            new QFilter("enable", "=", ENABLED)});
        for (DynamicObject user : users) {
            user.set("enable", DISABLED);
        }
        serviceHelper.update(users);
    }

    /**
     * Makes an enabled account for each number of the map, with its hashed password.
     */
    public static void addUser(Map<String, Object> numberPasswords) {
        if (numberPasswords == null || numberPasswords.isEmpty()) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PORTAL_USER);
        // One timestamp serves the whole batch, so accounts made together share their createtime.
        Date now = new Date();
        List<DynamicObject> users = new ArrayList<>(numberPasswords.size());
        for (Map.Entry<String, Object> entry : numberPasswords.entrySet()) {
            DynamicObject user = serviceHelper.generateEmptyDynamicObject();
            user.set("number", entry.getKey());
            // The value is stored as its text and is expected to be hashed already; null stays
            // null.
            user.set("password", entry.getValue() == null ? null : entry.getValue().toString());
            // Enabled accounts that already exist for the same number are not touched here;
            // updateEnable is the step that disables them.
            user.set("enable", ENABLED);
            user.set("createtime", now);
            users.add(user);
        }
        serviceHelper.save(users.toArray(new DynamicObject[0]));
    }
}

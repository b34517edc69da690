// Stand-in for the HR base module's permission filters: the admin organisations a user may see,
// as the user's permission files give them (hbss, through HRMServiceHelper: every organisation
// here), and the business units a user may use in an app's entity (every bos_org record here).
package kd.hr.hbp.formplugin.web.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Platform;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class HRCommonFilterTool {
    public static QFilter getAllAdminPermFilter(Long userId, String cp, String field) {
        return new QFilter(field, cp, HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService", "getOrgListFromPermFiles", new Object[]{userId}));
    }

    /** The records whose business unit (field) is one the user may use in the app's entity. */
    public static QFilter getBUPermFilter(Long userId, String appId, String entityName, String field) {
        List<Long> units = new ArrayList<>();
        for (DynamicObject org : Platform.get().store().all("bos_org")) {
            units.add(org.getLong("id"));
        }
        return new QFilter(field, "in", units);
    }
}

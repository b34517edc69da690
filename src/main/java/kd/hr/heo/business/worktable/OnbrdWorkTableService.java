package kd.hr.heo.business.worktable;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.heo.business.basedata.HEOPersonInfoServiceHelper;

/**
 * The org limits of the onboarding worktable and its lists.
 */
public class OnbrdWorkTableService {

    /**
     * The filter on an entity's main org (the HR business unit, "org") that the current user may
     * see: the business units of the entity's records in the admin orgs of the user's HR
     * permission files, put on the org field given (e.g. "onbrd.org" from a record that points
     * to the bill).
     */
    public static QFilter getMainOrgFilter(String entityNumber, String orgField) {
        List<Object> adminOrgIds = HEOPersonInfoServiceHelper.getInstance().getOrgListFromPermFilesByCache();
        // Only the org field is read, from the entity's records whose admin org is among the
        // user's permitted admin orgs.
        DynamicObject[] records = new HRBaseServiceHelper(entityNumber).query("org",
            new QFilter[]{new QFilter("aadminorg", "in", adminOrgIds)});
        // The set drops repeats, since many records share one business unit, and keeps first-seen
        // order.
        Set<Long> hrBuIds = new LinkedHashSet<>();
        for (DynamicObject record : records) {
            long hrBuId = record.getLong("org");
            // A zero org means the record has no business unit and adds nothing to the filter.
            if (hrBuId != 0L) {
                hrBuIds.add(hrBuId);
            }
        }
        return new QFilter(orgField, "in", hrBuIds);
    }
}

/*
 * Narrows the choices of the ajobscm lookup field to records created by the selected org or by any
 * org below it. registerListener attaches this plugin as the F7 listener of that field. Before the
 * lookup list opens, beforeF7Select reads org from the model, expands it to its subordinates
 * through OrgUnitServiceHelper and sets a createorg filter on the list.
 */
package kd.hr.heo.formplugin.web;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;

/**
 * 职务序列按所选组织及其下级组织过滤
 */
public class JobScmOrgFilterPlugin extends HRCoreBaseBillEdit implements BeforeF7SelectListener {
    /**
     * View id passed to the subordinate-org lookup; the org tree of that view decides which orgs
     * count as below the selected one.
     */
    private static final long VIEW_HR = 1020L;
    private static final String KEY_JOBSCM = "ajobscm";
    private static final String KEY_ORG = "org";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit jobscmF7 = (BasedataEdit) this.getView().getControl(KEY_JOBSCM);
        // The null check lets this plugin sit on forms that have no ajobscm control.
        if (null != jobscmF7) {
            jobscmF7.addBeforeF7SelectListener(this);
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        if (HRStringUtils.equals(fieldKey, KEY_JOBSCM)) {
            DynamicObject org = (DynamicObject)getModel().getValue(KEY_ORG);
            // With no org chosen, no filter is added and the lookup opens with the filters it
            // already has.
            if (null != org) {
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                List<QFilter> filters = new ArrayList<>();
                long orgId = (long)org.getPkValue();

                // 取组织在HR视图下的所有下级组织（含自身）
                List<Long> paramOrg = new ArrayList<>();
                paramOrg.add(orgId);
                // The final true includes the org itself, so org 100 with children 101 and 102
                // yields [100, 101, 102].
                List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(VIEW_HR, paramOrg, true);
                QFilter orgFilter = new QFilter("createorg", "in", subOrgIds);
                filters.add(orgFilter);
                // This one-element list is installed as the lookup list's QFilters.
                showParameter.getListFilterParameter().setQFilters(filters);
            }
            return;
        }
    }
}

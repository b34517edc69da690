/*
 * Shortcut-entry card that hides the enrollnew image unless isFirstEnter reports a first entry,
 * judged from the current tenant's onboarding registration-state record.
 */
package kd.hr.heo.formplugin.web.worktable;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 员工快捷入口卡片插件
 */
public class FastenTranceCardEdit extends HRDataBaseEdit {

    private static final String IMG_ENROLLNEW = "enrollnew";
    private static final String IS_FIRST = "001";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (!isFirstEnter()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{IMG_ENROLLNEW});
        }
    }

    /**
     * 是否是第一次启用HR工作台
     *
     * @return 是否首次进入的标识
     */
    private boolean isFirstEnter() {
        String tenant = RequestContext.get().getAccountId();
        // Looks up the heo_onbrdregstate row for the current account id. No row, or an appnumber
        // that differs from IS_FIRST, counts as a first entry and keeps the image visible; only an
        // exact match hides it.
        QFilter[] filter = {new QFilter("tenant", "=", tenant)};
        String selectProperty = "appnumber";
        DynamicObject dy = HRBaseDaoFactory.getInstance("heo_onbrdregstate").queryOne(selectProperty, filter);
        if (dy == null) {
            return true;
        }
        if (!HRStringUtils.equals(IS_FIRST, (dy.getString(selectProperty)))) {
            return true;
        }
        return false;
    }
}

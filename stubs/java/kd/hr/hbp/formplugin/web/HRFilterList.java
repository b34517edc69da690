// Stand-in for the HR base module's list base that limits a list to the admin organisations
// (and business units) the user may see, through the fields its subclass names.
package kd.hr.hbp.formplugin.web;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.util.HRCommonFilterTool;

public class HRFilterList extends HRDataBaseList {
    @Override
    public void setFilter(SetFilterEvent e) {
        String field = getAdminOrgFilterField();
        if (field != null && !field.isEmpty()) {
            QFilter filter = HRCommonFilterTool.getAllAdminPermFilter(RequestContext.get().getCurrUserId(), "in", field);
            if (filter != null) {
                e.getQFilters().add(filter);
            }
        }
        String buField = getBUFilterField();
        if (buField != null && !buField.isEmpty()) {
            e.getQFilters().add(HRCommonFilterTool.getBUPermFilter(RequestContext.get().getCurrUserId(), getBUFilterAppId(), getBUFilterEntityName(), buField));
        }
    }

    protected String getAdminOrgFilterField() {
        return null;
    }

    protected String getBUFilterField() {
        return null;
    }

    protected String getBUFilterAppId() {
        return null;
    }

    protected String getBUFilterEntityName() {
        return null;
    }
}

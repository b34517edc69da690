/*
 * Narrows this list to rows whose pre-entry step number matches a code chosen by the bill form id
 * of the parent list view. "heo_onbrdprocedures" maps to "1030_S", "heo_onbrdbill" maps to
 * "1010_S", and any other form adds no filter. Any exception, such as a missing parent or one that
 * is not a ListView, is swallowed, leaving only the base filters.
 */
package kd.hr.heo.formplugin.web.processing;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @description:入职节点状态筛选
 */
public class PreoebpStateList extends HRDataBaseList {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        try {
            // 增加入口表单的筛选条件
            ListView listView = (ListView) this.getView().getParentView();
            String pageName = listView.getBillFormId();
            e.setCustomQFilters(specialFilter(pageName));
        } catch (Exception e1) {

        }
    }

    private List<QFilter> specialFilter(String pageName) {
        List<QFilter> filters = new ArrayList<>();
        // A null form id makes the switch throw NullPointerException, which setFilter swallows.
        switch (pageName) {
            case "heo_onbrdprocedures":
                // With a single value, "in" acts as an equality test on the step number.
                QFilter procedure = new QFilter("preoebpstepid.number", "in", "1030_S");
                filters.add(procedure);
                break;
            case "heo_onbrdbill":
                //入职办理单中 区分准入职和入职状态
                QFilter preEnroll = new QFilter("preoebpstepid.number", "in", "1010_S");
                filters.add(preEnroll);
                break;
            default:
                break;
        }
        return filters;
    }
}

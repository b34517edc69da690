/*
 * Restricts a data list to records whose preenrollstatus is 20, 30 or 40, adding that filter after
 * the base class's own filters.
 */
package kd.hr.heo.formplugin.web;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class EnrollExamineList extends HRDataBaseList {
    // 预入职状态
    private static final String[] preEnrollStatusArray = new String[]{"20", "30", "40"};

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(new QFilter("preenrollstatus", "in", preEnrollStatusArray));
    }
}

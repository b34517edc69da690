/*
 * Backs an embedded list whose rows are filtered by the searchap custom parameter. Clicking a name
 * hyperlink hands each selected row id to WorkTableUtil.checkBelongPage against the grandparent
 * view, then closes the parent view and sends form actions to both the parent and the grandparent.
 * After binding, the largetextfield control is shown only when the list has rows.
 */
package kd.hr.heo.formplugin.web;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.formplugin.web.util.WorkTableUtil;

public class ProcessSearchListPlugin extends HRDataBaseEdit implements HyperLinkClickListener, SetFilterListener {

    private static final String KEY_BILLLISTAP = "billlistap";
    private static final String KEY_LARGETEXTFIELD = "largetextfield";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList list = (BillList) this.getControl(KEY_BILLLISTAP);
        list.addHyperClickListener(this);
        list.addSetFilterListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList list = (BillList) this.getControl(KEY_BILLLISTAP);
        list.addSetFilterListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillList list = (BillList) this.getControl(KEY_BILLLISTAP);
        ListSelectedRowCollection rows = list.getCurrentListAllRowCollection();
        // A null or empty row collection hides the field.
        if (null != rows && rows.size() > 0) {
            getView().setVisible(Boolean.TRUE, new String[]{KEY_LARGETEXTFIELD});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{KEY_LARGETEXTFIELD});
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Hyperlinks in any other column are ignored.
        if (HRStringUtils.equals("name", event.getFieldName())) {
            BillList list = (BillList) this.getControl(KEY_BILLLISTAP);

            ListSelectedRowCollection selectList = list.getSelectedRows();
            for (ListSelectedRow listSelectedRow : selectList) {
                // The primary key is cast to Long, so the list's key values must be Long.
                Long rowId = (Long) listSelectedRow.getPrimaryKeyValue();
                WorkTableUtil.checkBelongPage(getView().getParentView().getParentView(), rowId);
            }
            // 关闭窗口，发送两次formaction
            this.getView().getParentView().close();
            this.getView().sendFormAction(this.getView().getParentView());
            // Both ancestor levels get sendFormAction, because the close targets the parent while
            // checkBelongPage was given the grandparent.
            this.getView().sendFormAction(this.getView().getParentView().getParentView());
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // Both conditions compare the same search text by equality, so a partial name or number
        // matches nothing.
        String searchCondition = (String) this.getView().getFormShowParameter().getCustomParam("searchap");
        QFilter filterName = new QFilter("name", "=", searchCondition);
        QFilter filterMobile = new QFilter("mobile", "=", searchCondition);
        filterName.or(filterMobile);

        // Only filterName is added; the mobile condition reaches the query through the or() call
        // made on it.
        List<QFilter> qFilterList = event.getQFilters();
        // 按姓名或手机号过滤
        qFilterList.add(filterName);
    }
}

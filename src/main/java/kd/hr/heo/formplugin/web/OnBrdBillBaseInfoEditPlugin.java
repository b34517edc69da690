/*
 * Edit plugin for the onboarding bill's base information. Before each certificate-type F7 opens,
 * it limits the picker to entries whose isidentity is true. The save button is registered for
 * clicks but hidden after binding.
 */
package kd.hr.heo.formplugin.web;

import java.util.EventObject;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class OnBrdBillBaseInfoEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnsave");
        BasedataEdit typeEdit = this.getView().getControl("certificatetype");
        typeEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //隐藏保存按钮
        this.getView().setVisible(Boolean.FALSE, "btnsave");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        QFilter filter = new QFilter("isidentity", "=", true);
        // The cast assumes the F7 picker opens as a list form.
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(filter);
    }
}

/*
 * Registers btnsave for clicks and leaves click handling to HRDataBaseEdit, while afterBindData
 * hides btnsave each time data is bound.
 */
package kd.hr.heo.formplugin.web;

import java.util.EventObject;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 预入职基础信息
 */
public class OnBrdEnrollBillInfoEditPlugin extends HRDataBaseEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnsave");

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE,"btnsave");
    }
}

/*
 * Before the bank card edit form binds its data, copies the "enrollid" custom parameter from the
 * opening page into the "person" field, and leaves that field unchanged when the parameter is
 * absent.
 */
package kd.hr.heo.formplugin.web.stdonbrd.file;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class StdBankCardEdit extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        //获取父页面传递的参数
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        String enrollId = (String) showParameter.getCustomParam("enrollid");
        if (enrollId != null)
            this.getModel().setValue("person", enrollId);
    }
}

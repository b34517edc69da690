/*
 * Edits an address pair in a child form: the parent passes "address" and "lgaddress" as custom
 * parameters, afterCreateNewData copies them into the model, and clicking btnconfirm returns the
 * edited values to the parent and closes the form. Only btnconfirm is registered for clicks, so
 * click acts on no other key.
 */
package kd.hr.heo.formplugin.web;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * @Description 住址信息编辑页面表单插件
 */
public class AddressEditPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnconfirm");// 绑定按钮点击事件
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Both fields are filled from the opening parameters so the form starts with the values
        // the parent passed in.
        this.getModel().setValue("address", formShowParameter.getCustomParam("address"));
        this.getModel().setValue("lgaddress", formShowParameter.getCustomParam("lgaddress"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (HRStringUtils.equals(key, "btnconfirm")) {
            HashMap<String, Object> returnData = new HashMap<>();
            returnData.put("address", this.getModel().getValue("address"));
            // The model holds lgaddress as an OrmLocaleValue; the parent receives the result of
            // getLocaleValue, not the OrmLocaleValue object itself.
            OrmLocaleValue liveAddress  = (OrmLocaleValue) this.getModel().getValue("lgaddress");
            returnData.put("lgaddress", liveAddress.getLocaleValue());
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

}

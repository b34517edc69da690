/*
 * Shows a confirmation dialog with three counts passed in by the opening page and, when OK is
 * clicked, sends "acceptPlease" back to that page and closes.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 接收确认
 */
public class AcceptConfirmPlugin extends AbstractFormPlugin {

    private static final String OK_BTN = "okbtn";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{OK_BTN});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The counts come as custom parameters named all, pass and error and are cast to String,
        // so the caller must pass them as text; each one is written to its label unchanged.
        FormShowParameter showParameter = this.getView().getFormShowParameter();

        //接收成功数量
        String all = (String) showParameter.getCustomParam("all");
        //完成指派数量
        String pass = (String) showParameter.getCustomParam("pass");
        //失败数量
        String error = (String) showParameter.getCustomParam("error");

        // 设置标签
        Label allLabel = (Label) this.getControl("alllabel");
        allLabel.setText(all);

        // 设置标签
        Label passLabel = (Label) this.getControl("passlabel");
        passLabel.setText(pass);

        // 设置标签
        Label errLabel = (Label) this.getControl("errlabel");
        errLabel.setText(error);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();

        if (OK_BTN.equals(clkKey)) {
            // The return data is set before closing so that the parent receives it when the dialog
            // closes.
            this.getView().returnDataToParent("acceptPlease");
            this.getView().close();
        }
    }

}

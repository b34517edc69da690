/*
 * First step of the registration guide. Clicking the config label opens the heo_tspsync form in a
 * new main tab of the parent view, then this guide closes.
 */
package kd.hr.heo.formplugin.web;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * hr-heo-formplugin
 *  注册引导-第一步 表单插件
 */
public class OnBrdRegConfigPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"configlbl"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only configlbl is registered for clicks, so the source is always that Label.
        Label label = ((Label)evt.getSource());
        String labelKey = label.getKey();
        switch (labelKey) {
            case "configlbl":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("heo_tspsync");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The form is shown from the parent because this view closes right after. The
                // parent's pending action is sent first, so the new tab still opens.
                this.getView().getParentView().showForm(showParameter);
                this.getView().sendFormAction(getView().getParentView());
                this.getView().close();
                break;
            default:
                break;
        }

    }

}

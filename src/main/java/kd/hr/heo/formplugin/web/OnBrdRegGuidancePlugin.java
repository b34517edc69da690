/*
 * Registration guidance page. Before binding it loads four image paths into the carousel control.
 * Clicking "button" saves a registration-state record for the current tenant, opens a success
 * dialog on the parent and closes this view. Clicking the carousel opens a preview window only
 * when its imageUrl parameter is "3".
 */
package kd.hr.heo.formplugin.web;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;

/**
 * 注册引导页面
 */
public class OnBrdRegGuidancePlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"button","btncarouselfigure","btnconfig","lblconfig"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ArrayList<String> urls = new ArrayList<>();
        urls.add("/images/pc/other/ruzhiyindao2.png");
        urls.add("/images/pc/other/ruzhiyindao3.png");
        urls.add("/images/pc/other/ruzhiyindao4.png");
        urls.add("/images/pc/other/ruzhiyindao6.png");
        // The array is sized to the list, so toArray fills it in place.
        String[] urlArray = new String[urls.size()];

        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        // The path array is wrapped as the single argument of the client-side updatecarousel
        // method.
        proxy.invokeControlMethod("btncarouselfigure", "updatecarousel", new Object[]{urls.toArray(urlArray)});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = ((Control)evt.getSource());
        String key = c.getKey();
        switch (key) {
            case "button":
                enlRegister();
                break;
            case "btncarouselfigure":
                isFourth(evt);
                break;
            default:
                break;
        }

    }
    private void isFourth(EventObject evt) {
        ClickEvent clkEvent = ((ClickEvent)evt);
        // The carousel reports imageUrl as a string. Only "3" opens the preview, any other value
        // does nothing, and a missing parameter throws at equals.
        String number = (String)clkEvent.getParamsMap().get("imageUrl");
        if (number.equals("3")) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("heo_previewform");
            showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
            this.getView().showForm(showParameter);
        }
    }
    private void enlRegister() {

        // Each click saves a new heo_onbrdregstate row with the account id as tenant and appnumber
        // "001"; no existing row is checked first.
        String tenant = RequestContext.get().getAccountId();
        DynamicObject dy = HRBaseDaoFactory.getInstance("heo_onbrdregstate").getEmptyDynamicObject();
        dy.set("tenant",tenant);
        dy.set("appnumber","001");
        HRBaseDaoFactory.getInstance("heo_onbrdregstate").saveOne(dy);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("heo_onbrdregistersuccess");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The success dialog opens modally on the parent. The parent's "enrollnew" control is
        // hidden, its actions are sent, and then this view closes.
        this.getView().getParentView().showForm(showParameter);
        this.getView().getParentView().setVisible(Boolean.FALSE,"enrollnew");
        this.getView().sendFormAction(getView().getParentView());
        this.getView().close();

    }
}

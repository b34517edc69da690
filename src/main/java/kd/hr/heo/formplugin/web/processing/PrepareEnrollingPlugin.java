/*
 * Candidate pre-registration card whose fill button opens the pre-entry file form for the
 * "enrollid" custom parameter in a new main tab. openBill stores "opened" under "pageId" plus the
 * enroll id before showing the form, and any non-empty value there blocks another open with a
 * confirm message. The form's close callback, with action id "callback_pageid", removes that entry
 * so the button works again.
 */
package kd.hr.heo.formplugin.web.processing;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.hr.heo.business.register.dataservice.PrepareEnrollServiceHelper;

/**
 * 候选人预登记卡片界面
 */
public class PrepareEnrollingPlugin extends AbstractFormPlugin {
    // 填写按钮key
    public static final String FILLBTN = "fillbtn";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(FILLBTN);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The click source is cast to Control so the dispatch can use its key.
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        switch (clkKey) {
            case FILLBTN:
                // 打开表单
                openBill();
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("callback_pageid".equals(closedCallBackEvent.getActionId())) {
            // The key is built from the raw custom parameter object. A null enrollid yields the
            // key "pageIdnull", which openBill would never have stored, since it parses the id
            // first.
            this.getPageCache().remove("pageId" + this.getView().getFormShowParameter().getCustomParam("enrollid"));
        }
    }

    /**
     * @Description:打开表单
     */
    private void openBill() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String enrollId = (String) formShowParameter.getCustomParam("enrollid");
        // Parsing happens before the guard, so a missing or non-numeric enrollid throws before any
        // cache check or message.
        long enrollFid = Long.parseLong(enrollId);
        // Any non-empty cache value blocks reopening; closing the file removes the "opened" marker.
        String getPageId = this.getPageCache().get("pageId" + enrollId);
        if (!StringUtils.isEmpty(getPageId)) {
            ConfirmCallBackListener close = new ConfirmCallBackListener("close");
            this.getView().showConfirm(ResManager.loadKDString("该页面已打开，请勿重复点击", "PrepareEnrollingPlugin_0", "hr-heo-formplugin", new Object[0]), MessageBoxOptions.OKCancel, close);
            return;
        }

        // Only the name field is read, to build the tab caption.
        DynamicObject dynamicObject = PrepareEnrollServiceHelper.getDataById(enrollFid, "name");
        String caption = dynamicObject.getString("name");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("heo_preoebpfile");
        showParameter.setCaption(ResManager.loadKDString("预入职档案 - ", "PrepareEnrollingPlugin_1", "hr-heo-formplugin", new Object[0]) + caption);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("enrollid", enrollId);
        showParameter.setCloseCallBack(new CloseCallBack(this, "callback_pageid"));
        IPageCache cache = this.getPageCache();
        // The marker is stored before showForm, so it is present as soon as the form is requested.
        cache.put("pageId" + enrollId, "opened");
        this.getView().showForm(showParameter);
    }
}

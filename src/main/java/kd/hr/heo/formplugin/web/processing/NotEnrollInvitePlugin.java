/*
 * Provides the card for an enrollment whose invitation has not been sent yet, with one button that
 * sends the invitation and one that opens the pre-entry archive for staff to fill in. Both actions
 * read "enrollid" from the show parameter and refuse records whose enrollment status is "-1". A
 * page-cache key per enrollment id keeps the archive from being opened twice from this card, and
 * the close callback for that page clears the key. Any close callback then refreshes the parent
 * and grandparent views, when they exist, and pushes those actions to the client.
 */
package kd.hr.heo.formplugin.web.processing;

import java.io.IOException;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.heo.business.register.dataservice.PrepareEnrollServiceHelper;

/**
 * 未发送邀约插件
 */
public class NotEnrollInvitePlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(NotEnrollInvitePlugin.class);

    /**
     * Button control keys registered in registerListener and matched in click.
     */
    private static final String SENDBTN = "sendbtn";
    private static final String FILLBTN = "fillbtn";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(SENDBTN,FILLBTN);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String clkKey = control.getKey();
        // Clicks from any other control are ignored.
        switch (clkKey){
            case SENDBTN:
                try {
                    sendInviteMsg();
                } catch (IOException e) {
                    // The IOException comes from serializing the row ids; only its message is
                    // logged and no form is shown.
                    logger.error(e.getMessage());
                }
                break;
            case FILLBTN:
                openBill();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the archive page is opened with this action id; removing the key lets the fill
        // button open it again.
        if ("callback_pageid".equals(closedCallBackEvent.getActionId())) {
            this.getPageCache().remove("pageId" + this.getView().getFormShowParameter().getCustomParam("enrollid"));
        }
        IFormView iFormView = this.getView().getParentView();
        if(iFormView == null){
            // Without a parent there is nothing to refresh, and the grandparent is not looked up.
            return;
        }
        iFormView.updateView();
        // The parent has been checked for null above, so its actions are pushed here.
        this.getView().sendFormAction(iFormView);
        // The parent is fetched again to reach its own parent, which is refreshed the same way
        // when present.
        IFormView grandView = this.getView().getParentView().getParentView() ;
        if(grandView == null){
            return;
        }
        grandView.updateView();
        this.getView().sendFormAction(grandView);
    }

    /**
     * 发送邀约
     * @throws IOException
     */
    private void sendInviteMsg() throws IOException {
        // 获取入职登记参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String enrollId = (String)formShowParameter.getCustomParam("enrollid");
        // Only the enrollstatus field is loaded; "-1" marks an enrollment that has been
        // terminated.
        String enrollStatus = PrepareEnrollServiceHelper.getDataById(Long.parseLong(enrollId),"enrollstatus").getString("enrollstatus");
        if("-1".equals(enrollStatus)){
            this.getView().showErrorNotification(ResManager.loadKDString("不可对入职流程已经终止的人员发送邀约！","NotEnrollInvitePlugin_0","hr-heo-formplugin"));
            return;
        }
        // The invite form is shown through the parent view, and sendFormAction then pushes that
        // queued action from this request.
        IFormView parentView = this.getView().getParentView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("heo_sendcollinvite");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // A one-element array, so selectedRowIds is a JSON array holding just this enrollment id.
        Object[] rowPkIds = new Object[]{enrollId};
        showParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(rowPkIds));
        // A null action id leaves the page-cache key alone on close but still refreshes the
        // ancestor views.
        showParameter.setCloseCallBack(new CloseCallBack(this , null));
        parentView.showForm(showParameter);
        this.getView().sendFormAction(parentView);
    }

    /**
     * 帮助填写
     */
    private void openBill(){
        // 获取入职登记参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String enrollId = (String)formShowParameter.getCustomParam("enrollid");
        long enrollFid = Long.parseLong(enrollId);

        IPageCache getCache = this.getPageCache();
        // Page cache key per enrollment id marks that the archive page is open from this view;
        // closing it (callback_pageid) removes the key.
        String getPageId = getCache.get("pageId"+enrollId);
        // Any non-empty value means the archive is already open, so a confirm box is shown and
        // nothing new is opened.
        if(!StringUtils.isEmpty(getPageId)){
            ConfirmCallBackListener close = new ConfirmCallBackListener("close");
            this.getView().showConfirm(ResManager.loadKDString("该页面已打开，请勿重复点击","NotEnrollInvitePlugin_1","hr-heo-formplugin"), MessageBoxOptions.OKCancel,close);
            return;
        }

        // The name is loaded for the tab caption and the status for the termination check.
        DynamicObject dynamicObject = PrepareEnrollServiceHelper.getDataById(enrollFid,"name,enrollstatus");
        String enrollStatus = dynamicObject.getString("enrollstatus");
        if("-1".equals(enrollStatus)){
            this.getView().showErrorNotification(ResManager.loadKDString("已终止入职，不可帮助录入！","NotEnrollInvitePlugin_2","hr-heo-formplugin"));
            return;
        }
        String caption = dynamicObject.getString("name");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("heo_preoebpfile");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("enrollid",enrollId);
        // The caption is the localized archive prefix followed by the person's name.
        showParameter.setCaption( ResManager.loadKDString("预入职档案 - ","NotEnrollInvitePlugin_3","hr-heo-formplugin") +caption);
        showParameter.setCloseCallBack(new CloseCallBack(this , "callback_pageid"));
        IPageCache cache = this.getPageCache();
        // The marker is stored before the form is shown; only its presence matters, not the value
        // "opened".
        cache.put("pageId"+enrollId,"opened");
        this.getView().showForm(showParameter);
    }



}

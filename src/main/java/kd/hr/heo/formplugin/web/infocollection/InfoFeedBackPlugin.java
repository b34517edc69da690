/*
 * Feedback form for the pre-enrollment person named by the "id" custom parameter. Before binding,
 * it embeds the heo_trackingpersoncard form in view mode, for the same id, inside this form's
 * "flexcontent" container. Submit does nothing on a preview page and shows an error when the
 * content field is empty. Otherwise it sends the content as a message-center message to the
 * tracking person, opens the heo_infofeedbacksuc page in a new main tab through the parent view,
 * and closes itself.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplatePreviewUtils;

public class InfoFeedBackPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("submit");
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Only "submit" is registered in registerListener, so every other key falls through to the
        // no-op default.
        switch (key) {
            case "submit":
                submit();
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Long id = getId();
        FormShowParameter showParameter = new FormShowParameter();
        // InContainer together with the "flexcontent" target key puts the card inside this form
        // instead of opening a separate page.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flexcontent");
        showParameter.setFormId("heo_trackingpersoncard"); // 查看预览
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParam("id", id);
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 提交
     */
    public void submit() {
        // The preview check runs first, so a preview page neither validates the content nor sends
        // anything.
        if (TemplatePreviewUtils.isPreviewPage(this.getView().getFormShowParameter())) {
            return ;
        }
        // The emptiness check has to come before sendMessage, because sendMessage calls toString
        // on the content value.
        if(this.isMessageEmpty()){
            return;
        }
        this.sendMessage();
        this.sucWarning();
    }

    private Long getId(){
        Object temp = this.getView().getFormShowParameter().getCustomParam("id");
        return HRJSONUtils.getLongValOfCustomParam(temp);
    }
    /**
     * 发送反馈信息
     */
    public void sendMessage() {
        /** 发送反馈信息*/
        Long mobile = getId();
        // The record is looked up by the value from getId; the lookup result is used with no null
        // check.
        DynamicObject info = PreEnrollServiceHelper.getPreEenrollInfo(mobile);
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");  // 消息类型不可少
        // 消息标题
        String title = ResManager.loadKDString(String.format("%s (%s) 提交的信息登记反馈",
                info.getString("name"),info.getString("mobile")), "InfoFeedBackPlugin_1", "hr-heo-formplugin", new Object[0]);
        // The title is built from the person's name and mobile, for example "Li (138) 提交的信息登记反馈".
        messageInfo.setTitle(title);
        // The content value is used with toString; a null field is stopped earlier by the
        // emptiness check.
        messageInfo.setContent(this.getModel().getValue("content").toString());

        List<Long> list = new ArrayList<Long>();
        // The feedback goes to a single user, the tracking person set on the record.
        list.add(info.getLong("trackingperson.id"));
        messageInfo.setUserIds(list); // 设置发送的用户id
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        messageInfo.setPubaccNumber("flowassist"); // 设置公众号
        messageInfo.setOperation("edit"); // 设置操作,edit,audit,return，reopen（重提交）
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * 打开成功页面
     */
    public void sucWarning() {
        // The success page receives the same id as this form, and this form closes only after that
        // page has been requested.
        this.openPage("heo_infofeedbacksuc", ShowType.MainNewTabPage);
        this.getView().close();
    }

    private boolean isMessageEmpty() {
        // A missing value is read as null here, so this check catches it as well as an empty string.
        final String msg = Objects.toString(this.getModel().getValue("content"), null);
        // A null value or an empty string both show the error and return true, which stops submit.
        if (HRStringUtils.isEmpty(msg)) {
            final String interText
                    = ResManager.loadKDString("反馈信息不可为空", "InfoFeedBackPlugin_2", "hr-heo-formplugin", new Object[0]);
            this.getView().showErrorNotification(interText);
            return true;
        }
        return false;
    }

    public void openPage(String page, ShowType sType) {
        Long mobile = getId();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(sType);
        showParameter.setFormId(page);
        showParameter.setCustomParam("id", mobile);
        // The page is shown on the parent view because this view closes right afterwards.
        // sendFormAction is then called with the parent view so that the parent's form action goes
        // out with this request.
        this.getView().getParentView().showForm(showParameter);
        this.getView().sendFormAction(this.getView().getParentView());
    }
}

/*
 * Drives a commitment-letter form whose submit button stays disabled until the checkbox field is
 * ticked. Clicking submit sets the pre-enrollment record named by the "id" custom parameter to
 * status "1050", writes an operation log and a footprint record, returns "success" to the parent
 * view and closes the form. After closing, sendMessage reloads the record. When the tracking
 * person's phone and the candidate's mobile and name are all present, it sends an SMS and a
 * message-center notice to the tracking person.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.heo.business.basedata.FootPrintRecodeServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.business.register.dataservice.PreOEOPLogServiceHelper;

public class InfoCommitmentLetterPlugin extends AbstractFormPlugin {
    /*提交按钮*/
    private static final String KEY_SUBMIT = "submit";
    private static final String KEY_CHECKBOX = "checkbox";

    @Override
    public void registerListener(EventObject e) {
        /*注册事件*/
        super.registerListener(e);
        this.addClickListeners(KEY_SUBMIT);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Starts disabled on every open, so the letter has to be ticked first; propertyChanged
        // turns the button on and off from then on.
        this.getView().setEnable(Boolean.FALSE,KEY_SUBMIT);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (KEY_CHECKBOX.equals(e.getProperty().getName())) {
            // Reads the new checkbox value back from the model and copies it onto the button, so
            // unticking disables submit again.
            boolean ischeckbox = (Boolean) this.getView().getModel().getValue("checkbox");
            this.getView().setEnable(ischeckbox, KEY_SUBMIT);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control sControl = (Control) evt.getSource();
        Object temp = this.getView().getFormShowParameter().getCustomParam("id");
        Long personId = HRJSONUtils.getLongValOfCustomParam(temp);
        // Matches any control whose key contains "submit"; only the submit button is registered
        // for clicks.
        if (sControl.getKey().contains("submit")) {
            // 业务操作流水和足迹一起处理
            // 6. 修改状态为入职登记信息提交
            // 更新拓展信息表
            HashMap<String,Object> params = new HashMap<String,Object>(2);
            params.put("operation", 3);
            Date currentDate = new Date();
            params.put("submitdate",currentDate);
            // The same one-element array goes to both the status update and the footprint call, so
            // both act on this one person.
            Object[] pObjects = {personId};
            PreEnrollServiceHelper.updatePreEnrollStatus(pObjects,"1050",params);
            // The record is read after the status update, and its own "id" field is the key passed
            // to the operation log.
            DynamicObject infoObject = PreEnrollServiceHelper.getPreEenrollInfo(personId);
            // 7. 交互信息登记业务流程记录
            PreOEOPLogServiceHelper.savePerOEOLog("3","",infoObject.getLong("id"),null);
            // 8. 生成入职入口足迹
            FootPrintRecodeServiceHelper.saveBPRecordForGuest(pObjects,"1050","1");
            // The parent gets "success" and the view is closed before any message is sent.
            this.getView().returnDataToParent("success");
            this.getView().close();
            this.sendMessage(personId);
        }
    }

    /**
     * 提交推送
     */
    private void sendMessage(Long onbrdId){
        // With no id there is nothing to look up, so neither the SMS nor the notice is sent.
        if(onbrdId == null){
            return;
        }
        DynamicObject info = PreEnrollServiceHelper.getPreEenrollInfo(onbrdId);
        if(info == null){
            return;
        }
        String tranckPhone = info.getString("trackingperson.phone");
        String phoneNumber = info.getString("mobile");
        String name = info.getString("name");
        // If any of the three values is empty, both sends are skipped, including the
        // message-center notice, which does not itself use the phone numbers.
        if(StringUtils.isEmpty(tranckPhone) || StringUtils.isEmpty(phoneNumber)||StringUtils.isEmpty(name)){
            return;
        }
        // The name and mobile are put into the text before the resource lookup, so the lookup key
        // receives the finished sentence.
        String msg = ResManager.loadKDString(String.format("预入职人员 %s（%s）已提交入职登记信息",name,phoneNumber),
                "InfoCommitmentLetterPlugin_0", "hr-heo-formplugin", new Object[0]);
        // 1.短信消息推送给招聘专员
        SendMessage.sendShortMessage(tranckPhone, msg);
        // 2. 消息中心消息推送给招聘专员
        sendNoticeMessage(onbrdId);
    }

    /**
     * 消息中心消息推送
     * @param onBoardId
     */
    private void sendNoticeMessage(Long onBoardId){
        // Reloads the record with no null check of its own; it relies on sendMessage having
        // already returned when the record was missing.
        DynamicObject info = PreEnrollServiceHelper.getPreEenrollInfo(onBoardId);
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");  // 消息类型不可少
        // 消息标题
        messageInfo.setTitle(this.assmbleData(info,
                ResManager.loadKDString("),已提交入职登记信息，请尽快审核！",
                        "InfoCommitmentLetterPlugin_1", "hr-heo-formplugin", new Object[0])));
        // Title and content are built the same way by assmbleData, which writes "name(mobile" and
        // then the suffix. Each suffix starts with ")", which closes the bracket, so name "Li" and
        // mobile "138" give "Li(138),已提交入职登记信息".
        messageInfo.setContent(this.assmbleData(info,
                ResManager.loadKDString("),已提交入职登记信息",
                        "InfoCommitmentLetterPlugin_2", "hr-heo-formplugin", new Object[0])));

        List<Long> list = new ArrayList<Long>();
        // The only recipient is the user id of the record's tracking person.
        list.add(info.getLong("trackingperson.id"));
        messageInfo.setUserIds(list); // 设置发送的用户id
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        messageInfo.setPubaccNumber("flowassist"); // 设置公众号
        messageInfo.setOperation("edit"); // 设置操作,edit,audit,return，reopen（重提交）
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * Returns an empty string when the record is null, so the message still gets a title and
     * content.
     */
    private String assmbleData(DynamicObject info,String append){
        if(info == null){
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        // get("name") is appended as an Object, so a missing name is written as the text "null".
        stringBuilder.append(info.get("name")).append('(');
        stringBuilder.append(info.getString("mobile")).append(append);
        return ResManager.loadKDString(stringBuilder.toString(),
                "InfoCollectionPlugin_2", "hr-heo-formplugin", new Object[0]);
    }
}

/*
 * Shows the promise letter of an info-collection template and handles its submission. The letter
 * text comes from the template record, or from a default text when the template has none, and the
 * submit button stays disabled until the agreement checkbox is ticked. On submit, the
 * pre-onboarding record moves to status 1050 and a log and footprint record are saved. The form
 * then returns success to its parent and closes, after which the tracking person is notified by
 * SMS and through the message center. On preview pages every click is ignored.
 */
package kd.hr.heo.formplugin.web.infocollection.preview;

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
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.basedata.FootPrintRecodeServiceHelper;
import kd.hr.heo.business.infocollection.dataservice.TemplateServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.business.register.dataservice.PreOEOPLogServiceHelper;
import kd.hr.heo.formplugin.web.infocollection.SendMessage;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplatePreviewUtils;

/**
 * 模板预览--承诺函
 */
public class TemplatePromisePlugin extends AbstractFormPlugin {
    private static final String KEY_SUBMIT = "submit";
    private static final String KEY_CHECKBOX = "checkbox";
    private static final String HR_HEO_FORMPLUGIN = "hr-heo-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_SUBMIT);
        addClickListeners("close");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Submit starts disabled, and propertyChanged enables it only while the checkbox is
        // checked.
        this.getView().setEnable(Boolean.FALSE, KEY_SUBMIT);

        setPromise();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (KEY_CHECKBOX.equals(e.getProperty().getName())) {

            boolean ischeckbox = (boolean) this.getView().getModel().getValue(KEY_CHECKBOX);
            this.getView().setEnable(ischeckbox, KEY_SUBMIT);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control sControl = (Control) evt.getSource();
        // The person id comes from the show parameters, and submit is dropped when it is missing.
        // The preview check below runs before either button is handled, so in preview close does
        // nothing either.
        Long personId = TemplatePreviewUtils.getPersonId(this.getView().getFormShowParameter());

        //如果为预览页，不执行任何操作
        if (TemplatePreviewUtils.isPreviewPage(this.getView().getFormShowParameter())) {
            return;
        }

        // Matching uses contains, so any control key that includes submit takes this path.
        if (sControl.getKey().contains(KEY_SUBMIT)) {
            if (personId == null) {
                return;
            }
            // Operation 3 and the submit date are written along with status 1050 for the single
            // person id in pObjects.
            HashMap<String, Object> params = new HashMap<>(2);
            params.put("operation", 3);
            params.put("submitdate", new Date());
            Object[] pObjects = new Object[1];
            pObjects[0] = personId;
            PreEnrollServiceHelper.updatePreEnrollStatus(pObjects, "1050", params);

            // The log and footprint entries are saved only when the pre-onboarding record can be
            // reloaded.
            DynamicObject infoObject = PreEnrollServiceHelper.getPreEenrollInfo(personId);
            if (infoObject != null) {
                PreOEOPLogServiceHelper.savePerOEOLog("3",
                        "", infoObject.getLong("id"), null);

                FootPrintRecodeServiceHelper.saveBPRecordForGuest(pObjects, "1050", "1");
            }

            // The parent receives success and the form closes before the notification is sent, so
            // sending happens only after the status change.
            this.getView().returnDataToParent("success");
            this.getView().close();


            //给入职负责人发送短信
            sendMessage(personId);
        }

        if (HRStringUtils.equals("close", sControl.getKey())) {
            this.getView().invokeOperation("close");
        }

    }

    /**
     * 给入职负责人发送短信
     *
     * @param onbrdId
     */
    private void sendMessage(Long onbrdId) {
        if (onbrdId == null) {
            return;
        }
        // The SMS goes to the tracking person's phone. It is skipped when that phone, the
        // candidate's mobile or the name is empty, and in that case the message-center notice is
        // skipped too.
        DynamicObject info = PreEnrollServiceHelper.getPreEenrollInfo(onbrdId);
        if (info == null) {
            return;
        }
        String tranckPhone = info.getString("trackingperson.phone");
        String phoneNumber = info.getString("mobile");
        String name = info.getString("name");
        //电话、姓名、手机号码不能为空
        if (StringUtils.isEmpty(tranckPhone) || StringUtils.isEmpty(phoneNumber) ||
                StringUtils.isEmpty(name)) {
            return;
        }
        // The name and mobile are filled into the two placeholders by String.format before the
        // result is passed as the resource text.
        String msg = ResManager.loadKDString(String.format("预入职人员 %s（%s）已提交入职登记信息"
                , name, phoneNumber)
                , "InfoCommitmentLetterPlugin_0", HR_HEO_FORMPLUGIN);
        SendMessage.sendShortMessage(tranckPhone, msg);

        //发送消息
        sendNoticeMessage(onbrdId);

    }

    /**
     * 发送消息中心
     *
     * @param onbrdId
     */
    private void sendNoticeMessage(Long onbrdId) {
        // The record is reloaded here. The notice goes through the message center to the single
        // user in trackingperson.id, published under the flowassist account with operation edit.
        DynamicObject info = PreEnrollServiceHelper.getPreEenrollInfo(onbrdId);
        MessageInfo messageInfo = new MessageInfo();

        messageInfo.setType("message");
        messageInfo.setTitle(assmbleData(info, ResManager.loadKDString("),已提交入职登记信息，请尽快审核！"
                , "InfoCommitmentLetterPlugin_1", HR_HEO_FORMPLUGIN)));
        messageInfo.setContent(assmbleData(info, ResManager.loadKDString("),已提交入职登记信息"
                , "InfoCommitmentLetterPlugin_2", HR_HEO_FORMPLUGIN)));
        List<Long> list = new ArrayList<>();
        list.add(info.getLong("trackingperson.id"));
        messageInfo.setUserIds(list);
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        messageInfo.setPubaccNumber("flowassist");
        messageInfo.setOperation("edit");

        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * 组装消息
     *
     * @param info
     * @param append
     * @return
     */
    private String assmbleData(DynamicObject info, String append) {
        // Builds name(mobile followed by the suffix, whose leading ) closes the bracket. For
        // example, a mobile of 13800000000 and a suffix of ),已提交入职登记信息 give
        // name(13800000000),已提交入职登记信息. A null record yields an empty string.
        if (info == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(info.get("name")).append('(');
        stringBuilder.append(info.getString("mobile")).append(append);

        return ResManager.loadKDString(stringBuilder.toString()
                , "InfoCollectionPlugin_2", HR_HEO_FORMPLUGIN);
    }

    /**
     * 初始化文本
     */
    private void setPromise() {

        Long tempLate = InfoCollectionUtils.getTempLateId(this.getView().getFormShowParameter());
        DynamicObject dynamicObject = TemplateServiceHelper.queryOtherInfo(tempLate);

        // The template's promise text is used when present; a missing template or empty text falls
        // back to the default statement.
        String promise = null;
        String tempLateName = null;
        if (dynamicObject != null) {
            promise = dynamicObject.getString("promise");
            tempLateName = dynamicObject.getString("name");
        }
        if (HRStringUtils.isEmpty(promise)) {
            promise = ResManager.loadKDString("本人承诺所填写的个人信息及所提供的证明材料与" +
                            "真实情况相符，均真实有效，否则本人承担任何可能引起的后果，包括但不限于不再建立劳动关系、赔偿公司经济损失。" +
                            "若上述资料发生变更，本人将3天内以书面如实告知公司，否则一切后果概由本人负责。"
                    , "TemplatePromisePlugin_0", HR_HEO_FORMPLUGIN);
        }

        Label label = this.getControl("lblpromise");
        label.setText(promise);
    }

}

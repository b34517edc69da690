/*
 * Sends a sample task message through the message center when the "buttonap" button is clicked,
 * with the current user as both the sender and the only receiver, and then shows a success
 * notification. The title, sender name, tag and notification text are loaded as localized
 * resources under the hr-heo-formplugin project.
 */
package kd.hr.heo.formplugin.web.basedata;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 模拟助手消息给当前用户推送信息
 *
 */
public class testMassage extends HRDynamicFormBasePlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without registering the key here, click would never be called for this button.
        addClickListeners(new String[] { "buttonap" });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();

        if (HRStringUtils.equals(key, "buttonap")) {
            // The context returns the user id as a string; it is parsed to long for both the
            // receiver list and the sender id, so a non-numeric id throws NumberFormatException
            // before anything is sent.
            String userId = RequestContext.get().getUserId();
            MessageInfo message = new MessageInfo();
            message.setType("task");
            message.setTitle(ResManager.loadKDString("消息中心来信！", "testMassage_0", "hr-heo-formplugin", new Object[0]));
            ArrayList<Long> receivers = new ArrayList<Long>();
            receivers.add(Long.parseLong(userId));//接收消息的人员ID
            message.setUserIds(receivers);
            message.setSenderName(ResManager.loadKDString("示例科技有限公司", "testMassage_1", "hr-heo-formplugin", new Object[0]));
            message.setSenderId(Long.parseLong(userId));
            message.setTag(ResManager.loadKDString("重要,必读", "testMassage_2", "hr-heo-formplugin", new Object[0]));
            message.setPubaccNumber("flowassist");
            message.setContent(" https://portal.example:2024/mainbiz/srm  账号： 10000000000  密码  <PASSWORD>");
            MessageCenterServiceHelper.sendMessage(message);
            this.getView().showSuccessNotification(ResManager.loadKDString("成功！", "testMassage_3", "hr-heo-formplugin", new Object[0]));
        }
    }
}

package kd.hr.heo.business.file.dataservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;

/**
 * The message-centre messages about an onboarding person's data: what changed, and a link that
 * opens the person's onboarding bill (heo_enrollhandlebill).
 */
public class HeoMessageServiceHelper {

    private static final String RES_PROJECT = "hr-heo-business";

    /**
     * The form that a message's link opens, with the person in its "person" parameter.
     */
    private static final String ONBRD_FORM = "heo_enrollhandlebill";

    private static final HeoMessageServiceHelper INSTANCE = new HeoMessageServiceHelper();

    /**
     * The helper; it keeps no state.
     */
    public static HeoMessageServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The title of a "data changed" message.
     */
    public static String getTitleDatachanged() {
        return ResManager.loadKDString("入职人员信息变更", "HeoMessageServiceHelper_0", RES_PROJECT,
            new Object[0]);
    }

    /**
     * The content of the message that the person's photo was changed, naming the person (and the
     * employee number where it has one).
     */
    public String getImageChangeContent(Long personId) {
        DynamicObject onbrdBill = PreEnrollServiceHelper.getPreEenrollInfo(personId);
        String name = "";
        if (onbrdBill != null) {
            // A missing name becomes "" so the text never shows "null". With no bill at all the
            // name stays "".
            name = onbrdBill.getString("name") == null ? "" : onbrdBill.getString("name");
            String empNumber = onbrdBill.getString("empnumber");
            if (HRStringUtils.isNotEmpty(empNumber)) {
                // The number is added only when present. Name "A" with number "1001" gives
                // "A(1001)".
                name = name + "(" + empNumber + ")";
            }
        }
        // The localised text has one %s, which the name fills.
        String text = ResManager.loadKDString("入职人员%s的头像已更换", "HeoMessageServiceHelper_1", RES_PROJECT,
            new Object[0]);
        return String.format(text, name);
    }

    /**
     * The link that opens the person's onboarding bill.
     */
    public String generateContentUrl(Long personId) {
        String accountId = RequestContext.get().getAccountId();
        // The account id appears twice, in the query and in the fragment after "#". For personId
        // 42 the link ends in "&person=42".
        return UrlService.getDomainContextUrl() + "?accountId=" + accountId + "#/dform?accountId=" + accountId
            + "&appNumber=heo&formId=" + ONBRD_FORM + "&person=" + personId;
    }

    /**
     * Sends a message-centre message to the given user, from that user, with the link after the
     * content and the tag where one is given.
     */
    public void sendMessage(String title, String content, String contentUrl, Long userId, String tag) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");
        messageInfo.setTitle(title);
        // The link follows the content after one space. With no link the content goes unchanged.
        messageInfo.setContent(HRStringUtils.isEmpty(contentUrl) ? content : content + " " + contentUrl);
        List<Long> receivers = new ArrayList<>();
        receivers.add(userId);
        messageInfo.setUserIds(receivers);
        // Receiver and sender are the same user.
        messageInfo.setSenderId(userId);
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        messageInfo.setPubaccNumber("flowassist");
        if (HRStringUtils.isNotEmpty(tag)) {
            // With no tag, setTag is never called.
            messageInfo.setTag(tag);
        }
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }
}

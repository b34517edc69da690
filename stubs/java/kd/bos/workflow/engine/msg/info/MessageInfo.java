// Stand-in for the platform's message-centre message.
package kd.bos.workflow.engine.msg.info;

import java.util.Date;
import java.util.List;

public class MessageInfo {
    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_TASK = "task";
    public static final String TYPE_WARNING = "warning";
    public static final String TYPE_NOTICE = "notice";

    private String type;
    private String title;
    private String content;
    private String pubaccNumber;
    private List<Long> userIds;
    private String senderName;
    private Long senderId;
    private String tag;
    private String operation;
    private Date sendTime;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * This value and the later sender, tag, operation and send-time values are kept but have no
     * getters here. The platform's class has getters for them.
     */
    public void setPubaccNumber(String pubaccNumber) {
        this.pubaccNumber = pubaccNumber;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }
}

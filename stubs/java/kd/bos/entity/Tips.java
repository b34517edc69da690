// Stand-in for the platform's tips of a control.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private String type;
    private LocaleString content;
    private String triggerType;
    private String place;
    private boolean showIcon;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content == null ? null : content.getLocaleValue();
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }
}

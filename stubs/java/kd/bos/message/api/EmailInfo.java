// Stand-in for the platform's e-mail: receivers, title and content.
package kd.bos.message.api;

import java.util.List;

public class EmailInfo {
    private List<String> receiver;
    private String title;
    private String content;

    public List<String> getReceiver() {
        return receiver;
    }

    public void setReceiver(List<String> receiver) {
        this.receiver = receiver;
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
     * Ignores the type, while the platform class keeps it for the mail.
     */
    public void setContentMimeType(String mimeType) {
    }
}

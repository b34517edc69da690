// Stand-in for the platform's SMS: phones and text.
package kd.bos.message.api;

import java.util.List;

public class ShortMessageInfo {
    private List<String> phone;
    private String message;

    public List<String> getPhone() {
        return phone;
    }

    public void setPhone(List<String> phone) {
        this.phone = phone;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

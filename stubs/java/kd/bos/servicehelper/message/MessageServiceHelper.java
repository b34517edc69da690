// Stand-in for the platform's SMS and e-mail service: it prints what it sends.
package kd.bos.servicehelper.message;

import java.util.HashMap;
import java.util.Map;

import kd.bos.message.api.EmailInfo;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.runner.Platform;

public class MessageServiceHelper {
    /**
     * Nothing is really sent here, and the result always reports success.
     */
    public static Map<String, Object> sendShortMessage(ShortMessageInfo message) {
        Platform.get().say("sms to " + message.getPhone() + ": " + message.getMessage());
        return sent();
    }

    public static Map<String, Object> sendEmail(EmailInfo email) {
        Platform.get().say("e-mail to " + email.getReceiver() + ": " + email.getTitle() + " | " + email.getContent());
        return sent();
    }

    private static Map<String, Object> sent() {
        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        return result;
    }
}

// Stand-in for the platform's message centre: it prints what it sends.
package kd.bos.servicehelper.workflow;

import kd.bos.runner.Platform;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    public static Long sendMessage(MessageInfo message) {
        Platform.get().say("message to users " + message.getUserIds() + " (" + message.getType() + "): "
                + message.getTitle() + " | " + message.getContent());
        return Platform.get().store().genLongId();
    }
}

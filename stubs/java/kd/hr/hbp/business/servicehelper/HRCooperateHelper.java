// Stand-in for the HR base module's enterprise chat: chat cannot be opened here, so it says so.
package kd.hr.hbp.business.servicehelper;

import kd.bos.form.IFormView;

public class HRCooperateHelper {
    public static void startYzjChat(Object personId, IFormView view) {
        view.showTipNotification("chat with " + personId + " is not available here");
    }
}

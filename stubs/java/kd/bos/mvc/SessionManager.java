// Stand-in for the platform's session: the open pages by page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.runner.Platform;

public class SessionManager {
    private static final SessionManager SESSION = new SessionManager();

    public static SessionManager getCurrent() {
        return SESSION;
    }

    public IFormView getView(String pageId) {
        return Platform.get().view(pageId);
    }
}

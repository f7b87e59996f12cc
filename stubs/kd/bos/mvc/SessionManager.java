// Stand-in of the platform's kd.bos.mvc.SessionManager: the host's open views, by page id.
package kd.bos.mvc;

import host.Host;
import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open view of the page, or null. */
    public IFormView getViewNoPlugin(String pageId) {
        return Host.get().view(pageId);
    }
}

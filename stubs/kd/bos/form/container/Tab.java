// Stand-in of the platform's kd.bos.form.container.Tab: activating a tab page makes that view the
// host's current view.
package kd.bos.form.container;

import host.Host;
import kd.bos.form.control.Control;

public class Tab extends Control {
    public void activeTab(String pageId) {
        Host.get().activate(pageId);
    }
}

// Stand-in of the platform's kd.bos.form.container.Tab: its pages (key and caption) and the current
// one. The host's click on a page fires the select listeners; activating a page whose key is the
// page id of an open form brings that form to the front.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final Map<String, String> pages = new LinkedHashMap<>();
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void selectTab(String key) {
        currentTab = key;
    }

    public void activeTab(String key) {
        currentTab = key;
        ((FormView) getView()).activatePage(key);
    }

    /** The pages, key to caption, in order. */
    public Map<String, String> getPages() {
        return pages;
    }

    /** The host's click on a page. */
    public void click(String key) {
        currentTab = key;
        TabSelectEvent e = new TabSelectEvent(this, key);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(e);
        }
    }
}

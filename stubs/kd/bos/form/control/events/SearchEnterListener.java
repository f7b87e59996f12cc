// Stand-in of the platform's kd.bos.form.control.events.SearchEnterListener.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent e);
}

// Stand-in of the platform's kd.bos.form.control.events.SearchClickListener.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void search(SearchClickEvent e);
}

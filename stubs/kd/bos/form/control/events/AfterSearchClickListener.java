// Stand-in of the platform's kd.bos.form.control.events.AfterSearchClickListener.
package kd.bos.form.control.events;

public interface AfterSearchClickListener {
    void click(SearchClickEvent e);
}

// Stand-in of the platform's kd.bos.form.events.HyperLinkClickListener.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}

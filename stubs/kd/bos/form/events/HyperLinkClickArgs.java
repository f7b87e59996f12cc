// Stand-in of the platform's kd.bos.form.events.HyperLinkClickArgs: a link click in a list.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {
    public HyperLinkClickArgs(Object source) {
        super(source);
    }
}

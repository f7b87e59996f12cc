// Host: the state of one run of the host console: entity store, database, open views, and the
// lines the views showed.
package host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Host {
    private static volatile Host current;

    public final Store store = new Store();
    public final Db db = new Db();
    final Map<String, FormView> views = new LinkedHashMap<>();
    private final List<String> lines = new ArrayList<>();
    private final PrintStream out;
    private static int pageCount;

    private Host(PrintStream out) {
        this.out = out;
    }

    public static synchronized Host get() {
        if (current == null) {
            current = new Host(System.out);
        }
        return current;
    }

    /** Starts a fresh run: empty store, new database from schema.sql, no open views. */
    public static synchronized Host reset(PrintStream out) {
        current = new Host(out);
        return current;
    }

    public synchronized void print(String line) {
        String one = line.replace("\r", "").replace("\n", "\\n");
        lines.add(one);
        if (out != null) {
            out.println(one);
        }
    }

    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    /** Page ids stay unique in the JVM, as the platform's do: shared caches keyed by page id outlive a reset. */
    static synchronized String newPageId(String formId) {
        return formId + "-" + (++pageCount);
    }

    /** The current view: the last opened that is not closed. */
    public synchronized FormView current() {
        FormView last = null;
        for (FormView v : views.values()) {
            last = v;
        }
        return last;
    }

    public synchronized FormView view(String pageId) {
        return views.get(pageId);
    }
}

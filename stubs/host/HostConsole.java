// Host: the console that does the platform host's part. Reads typed commands from a file given as
// argument, else from standard input, and prints what the views show. See README.md.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ListShowParameter;

public class HostConsole {
    private final Host host;

    public HostConsole(Host host) {
        this.host = host;
    }

    public static void main(String[] args) throws Exception {
        HostConsole console = new HostConsole(Host.get());
        try (Reader in = args.length > 0 ? Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)
            : new InputStreamReader(System.in, StandardCharsets.UTF_8)) {
            console.runAll(new BufferedReader(in));
        }
    }

    public void runAll(BufferedReader in) throws Exception {
        String line;
        while ((line = in.readLine()) != null) {
            run(line);
        }
    }

    /** Runs one command line; an error in it is printed and the console goes on. */
    public void run(String line) {
        List<String> words = split(line);
        if (words.isEmpty() || words.get(0).startsWith("#")) {
            return;
        }
        try {
            execute(words);
        } catch (Exception e) {
            Throwable cause = e.getCause() != null && e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            host.print("failed: " + cause);
        }
    }

    private void execute(List<String> w) throws Exception {
        String cmd = w.get(0);
        FormView view = host.current();
        switch (cmd) {
            case "sql":
                host.db.runFile(Path.of(w.get(1)));
                break;
            case "data":
                host.store.load(Path.of(w.get(1)));
                break;
            case "user":
                RequestContext.set(Long.parseLong(w.get(1)), w.size() > 2 ? Long.parseLong(w.get(2)) : 100000L,
                    w.size() > 3 ? w.get(3) : "");
                break;
            case "open":
                open(w);
                break;
            case "set":
                view.model.setValue(w.get(1), value(view, w.get(1), w.get(2)), w.size() > 3 ? Integer.parseInt(w.get(3)) : 0);
                break;
            case "click":
                ((Button) control(view, w.get(1))).click();
                break;
            case "item":
                item(view, w.get(1), w.get(2));
                break;
            case "op":
                view.invokeOperation(w.get(1));
                break;
            case "select":
                view.select(new ArrayList<>(w.subList(1, w.size())).stream().map(HostConsole::pk).toList());
                break;
            case "answer":
                view.answer("yes".equalsIgnoreCase(w.get(1)) ? MessageBoxResult.Yes
                    : "no".equalsIgnoreCase(w.get(1)) ? MessageBoxResult.No : MessageBoxResult.Cancel);
                break;
            case "node":
                ((TreeView) control(view, w.get(1))).treeNodeClick(parentOf(view, w.get(1), w.get(2)), w.get(2));
                break;
            case "expand":
                ((TreeView) control(view, w.get(1))).queryTreeNodeChildren(parentOf(view, w.get(1), w.get(2)), w.get(2));
                break;
            case "check":
                ((TreeView) control(view, w.get(1))).check(new ArrayList<>(w.subList(2, w.size())));
                break;
            case "show":
                host.print(view.show(w.size() > 1 ? w.get(1) : null));
                break;
            case "store":
                for (kd.bos.dataentity.entity.DynamicObject row : host.store.rows(w.get(1))) {
                    host.print("row: " + row);
                }
                break;
            case "close":
                view.close();
                break;
            case "row":
                EntryGrid grid = (EntryGrid) control(view, w.get(1));
                grid.selectRows(Integer.parseInt(w.get(2)));
                grid.entryRowClick(Integer.parseInt(w.get(2)));
                break;
            case "openbehind":
                open(w);
                break;
            default:
                host.print("failed: unknown command " + cmd);
        }
    }

    private void open(List<String> w) {
        FormShowParameter p = FormView.parameterFor(w.get(1));
        for (String kv : w.subList(2, w.size())) {
            int eq = kv.indexOf('=');
            String key = kv.substring(0, eq);
            String val = kv.substring(eq + 1);
            if ("lookup".equals(key) && p instanceof ListShowParameter) {
                ((ListShowParameter) p).setLookUp(Boolean.parseBoolean(val));
            } else {
                p.setCustomParam(key, val.matches("-?\\d+L") ? (Object) Long.valueOf(val.substring(0, val.length() - 1)) : val);
            }
        }
        if ("openbehind".equals(w.get(0))) {
            FormView.openBehindPreOpen(host, p, host.current());
            return;
        }
        FormView.open(host, p, host.current());
    }

    private void item(FormView view, String toolbar, String itemKey) {
        Toolbar bar = (Toolbar) control(view, toolbar);
        String op = null;
        com.alibaba.fastjson.JSONObject items = view.controlDef(toolbar).getJSONObject("items");
        if (items != null && items.get(itemKey) != null) {
            op = items.getString(itemKey);
        }
        if (bar.click(itemKey, op) && op != null && !op.isEmpty()) {
            view.invokeOperation(op);
        }
    }

    private static String parentOf(FormView view, String tree, String nodeId) {
        TreeNode node = ((TreeView) control(view, tree)).findNode(nodeId);
        return node == null ? null : node.getParentid();
    }

    private static Control control(FormView view, String key) {
        Control c = view.getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("no control " + key);
        }
        return c;
    }

    /** Converts the typed text by the field's control type. */
    private static Object value(FormView view, String field, String text) {
        com.alibaba.fastjson.JSONObject def = view.controlDef(field);
        String type = def == null ? "" : def.getString("type");
        if ("CheckBox".equals(type)) {
            return Boolean.parseBoolean(text);
        }
        if (type.startsWith("MulBasedataEdit") || type.startsWith("MulComboEdit")) {
            List<Object> ids = new ArrayList<>();
            for (String s : text.split(",")) {
                if (!s.isEmpty()) {
                    ids.add(pk(s));
                }
            }
            return ids;
        }
        if (type.startsWith("BasedataEdit")) {
            return pk(text);
        }
        return text;
    }

    static Object pk(String text) {
        return text.matches("-?\\d{1,18}") ? (Object) Long.valueOf(text) : text;
    }

    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder cur = null;
        boolean quoted = false;
        for (char ch : line.trim().toCharArray()) {
            if (ch == '"') {
                quoted = !quoted;
                if (cur == null) {
                    cur = new StringBuilder();
                }
            } else if (Character.isWhitespace(ch) && !quoted) {
                if (cur != null) {
                    words.add(cur.toString());
                    cur = null;
                }
            } else {
                if (cur == null) {
                    cur = new StringBuilder();
                }
                cur.append(ch);
            }
        }
        if (cur != null) {
            words.add(cur.toString());
        }
        return words;
    }
}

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.filter.FilterContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPools;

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
            host.refreshLists();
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
                if (w.size() > 3) {
                    view.model.setValue(w.get(1), value(view, w.get(1), w.get(2)), Integer.parseInt(w.get(3)));
                } else {
                    view.model.setValue(w.get(1), value(view, w.get(1), w.get(2)));
                }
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
                if (view.isList()) {
                    view.refreshList();
                }
                break;
            case "expand":
                ((TreeView) control(view, w.get(1))).queryTreeNodeChildren(parentOf(view, w.get(1), w.get(2)), w.get(2));
                break;
            case "check":
                ((TreeView) control(view, w.get(1))).check(new ArrayList<>(w.subList(2, w.size())));
                break;
            case "show":
                for (String shown : view.show(w.size() > 1 ? w.get(1) : null).split("\n")) {
                    host.print(shown);
                }
                break;
            case "store":
                for (kd.bos.dataentity.entity.DynamicObject row : host.store.rows(w.get(1))) {
                    host.print("row: " + row);
                }
                break;
            case "close":
                (w.size() > 1 ? lastOpen(w.get(1)) : view).close();
                break;
            case "status":
                host.print("status: " + view.getFormShowParameter().getStatus());
                break;
            case "query":
            case "export":
                Reports.query(host, view, w.subList(1, w.size()), "export".equals(cmd));
                break;
            case "columns":
                Reports.printColumns(host, view);
                break;
            case "f7":
                Reports.f7(host, view, w.get(1));
                break;
            case "items":
                Reports.items(host, view, w.get(1));
                break;
            case "search":
                if (control(view, w.get(1)) instanceof Search) {
                    ((Search) control(view, w.get(1))).enter(w.size() > 2 ? w.get(2) : "");
                    break;
                }
                ((FilterContainer) control(view, w.get(1))).search(
                    w.size() > 2 ? List.of(w.get(2).split(",")) : List.of(), w.size() > 3 ? w.get(3) : null);
                break;
            case "filter":
                ((FilterContainer) control(view, w.get(1))).setCommonFilter(w.get(2), w.size() > 3 ? w.get(3) : null);
                break;
            case "row":
                view.model.setEntryCurrentRowIndex(w.get(1), Integer.parseInt(w.get(2)));
                if (view.getControl(w.get(1)) instanceof EntryGrid) {
                    view.clickedGrid = (EntryGrid) control(view, w.get(1));
                    view.clickedGrid.selectRows(Integer.parseInt(w.get(2)));
                    view.clickedGrid.entryRowClick(Integer.parseInt(w.get(2)));
                }
                break;
            case "link":
                ((EntryGrid) control(view, w.get(1))).hyperLinkClick(Integer.parseInt(w.get(2)));
                break;
            case "tab":
                ((Tab) control(view, w.get(1))).click(w.get(2));
                break;
            case "page":
                page(w.get(1));
                break;
            case "newrow":
                int index = view.model.createNewEntryRow(w.get(1));
                view.model.setEntryCurrentRowIndex(w.get(1), index);
                if (view.getControl(w.get(1)) instanceof EntryGrid) {
                    view.clickedGrid = (EntryGrid) control(view, w.get(1));
                    view.clickedGrid.selectRows(index);
                }
                break;
            case "task":
                task(view, w);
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
            } else if ("appId".equals(key)) {
                p.setAppId(val);
                p.setCustomParam(key, val);
            } else {
                p.setCustomParam(key, val.matches("-?\\d+L") ? (Object) Long.valueOf(val.substring(0, val.length() - 1)) : val);
            }
        }
        if ("openbehind".equals(w.get(0))) {
            FormView.openBehindPreOpen(host, p, host.current());
            return;
        }
        FormView view = FormView.open(host, p, host.current());
        if (Reports.isReport(view)) {
            Reports.opened(view);
        }
    }

    /** Brings the last open form with that id to the front, as a click on its page tab does. */
    private void page(String formId) {
        FormView view = lastOpen(formId);
        host.views.remove(view.pageId);
        host.views.put(view.pageId, view);
    }

    /**
     * The scheduler's part: runs the task with the current context and the params (the current
     * view's custom params and pageId, then the command's key=value words; "true"/"false" become
     * Booleans), then waits for the work it left on its pools.
     */
    private void task(FormView view, List<String> w) throws Exception {
        String name = w.get(1).contains(".") ? w.get(1) : "kd.bos.permission.formplugin.task." + w.get(1);
        AbstractTask task = (AbstractTask) Class.forName(name).getDeclaredConstructor().newInstance();
        Map<String, Object> params = new HashMap<>();
        if (view != null) {
            view.getFormShowParameter().getCustomParams().forEach((k, v) -> params.put(k, taskParam(v)));
            params.put("pageId", view.getPageId());
        }
        for (String kv : w.subList(2, w.size())) {
            int eq = kv.indexOf('=');
            params.put(kv.substring(0, eq), taskParam(kv.substring(eq + 1)));
        }
        task.execute(RequestContext.get(), params);
        ThreadPools.awaitSubmitted();
    }

    private static Object taskParam(Object v) {
        return "true".equals(v) || "false".equals(v) ? (Object) Boolean.valueOf(v.toString()) : v;
    }

    private void item(FormView view, String toolbar, String itemKey) {
        if (view.disabled.contains(itemKey)) {
            host.print("disabled: " + itemKey);
            return;
        }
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
        if ("DateEdit".equals(type)) {
            return text.isEmpty() ? null : java.sql.Timestamp.valueOf(java.time.LocalDate.parse(text).atStartOfDay());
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

    /** The last opened view of a form that is not closed. */
    private FormView lastOpen(String formId) {
        FormView last = null;
        for (FormView v : new ArrayList<>(host.views.values())) {
            if (v.getFormId().equals(formId)) {
                last = v;
            }
        }
        if (last == null) {
            throw new IllegalArgumentException("no open view of " + formId);
        }
        return last;
    }
}

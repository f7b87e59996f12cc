// Host: an open form. Reads its layout from forms/<formId>.json, creates its plugins and
// controls, fires the plugin events in the platform's order and prints what the view shows.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.FilterContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.mvc.list.ListDataProvider;

public class FormView implements IListView {
    /** Packages searched for a control type named in a layout. */
    static final String[] CONTROL_PACKAGES = {"kd.bos.form.field.", "kd.bos.form.control.",
        "kd.bos.form.container.", "kd.bos.list.", "kd.bos.report.", "kd.bos.filter."};

    final Host host;
    final String pageId;
    final FormShowParameter parameter;
    final JSONObject layout;
    final List<AbstractFormPlugin> plugins = new ArrayList<>();
    final Map<String, Control> controls = new LinkedHashMap<>();
    final FormModel model;
    final PageCache pageCache = new PageCache();
    final Set<String> hidden = new HashSet<>();
    final Set<String> disabled = new HashSet<>();
    final FormView parent;
    ListSelectedRowCollection selection = new ListSelectedRowCollection();
    ConfirmCallBackListener pendingConfirm;
    /** The entry grid last clicked (row, newrow): deleteentry deletes its selected rows. */
    EntryGrid clickedGrid;
    Object returnData;
    List<DynamicObject> listRows = new ArrayList<>();
    boolean listDirty;

    FormView(Host host, FormShowParameter parameter, JSONObject layout, FormView parent) {
        this.host = host;
        this.parameter = parameter;
        this.layout = layout;
        this.parent = parent;
        this.pageId = parameter.getPageId() != null ? parameter.getPageId() : host.newPageId(parameter.getFormId());
        parameter.setPageId(pageId);
        pageCache.pageId = pageId;
        this.model = new FormModel(this, entityName());
    }

    /** The layout of a form, or null when it has none. */
    public static JSONObject layout(String formId) {
        try (InputStream in = FormView.class.getResourceAsStream("/forms/" + formId + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A show parameter of the layout's kind: a list gets a ListShowParameter with its bill form id. */
    public static FormShowParameter parameterFor(String formId) {
        JSONObject layout = layout(formId);
        FormShowParameter p;
        if (layout != null && "list".equals(layout.getString("type")) || layout != null && "treelist".equals(layout.getString("type"))) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(layout.getString("entity"));
            p = lp;
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        if (layout != null) {
            p.setAppId(layout.getString("app"));
            p.setServiceAppId(layout.getString("app"));
            p.setCheckRightAppId(layout.getString("app"));
        }
        return p;
    }

    /** Opens a form: preOpenForm (a refused open prints "cancel: …"), then the creation events. */
    public static FormView open(Host host, FormShowParameter parameter, FormView parent) {
        return open(host, parameter, parent, true);
    }

    private static FormView open(Host host, FormShowParameter parameter, FormView parent, boolean preOpen) {
        JSONObject layout = layout(parameter.getFormId());
        if (layout == null) {
            throw new IllegalArgumentException("no layout forms/" + parameter.getFormId() + ".json");
        }
        FormView view = new FormView(host, parameter, layout, parent);
        for (Object name : layout.getJSONArray("plugins")) {
            try {
                AbstractFormPlugin plugin =
                    (AbstractFormPlugin) Class.forName(name.toString()).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + name, e);
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin p : preOpen ? view.plugins : List.<AbstractFormPlugin>of()) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            host.print("cancel: " + (pre.getCancelMessage() == null ? "" : pre.getCancelMessage()));
            return null;
        }
        view.createControls();
        view.loadBill();
        host.views.put(view.pageId, view);
        host.print(openLine(parameter) + (preOpen ? "" : " (behind preOpenForm)"));
        view.fire(AbstractFormPlugin::initialize);
        EventObject e = new EventObject(view);
        view.fire(p -> p.registerListener(e));
        if (view.isList()) {
            view.listensToToolbars();
        }
        view.registerListPlugins();
        view.fire(p -> p.afterCreateNewData(e));
        view.fire(p -> p.beforeBindData(e));
        view.fire(p -> p.afterBindData(e));
        if ("treelist".equals(layout.getString("type"))) {
            view.fire(p -> {
                if (p instanceof AbstractTreeListPlugin) {
                    ((AbstractTreeListPlugin) p).initializeTree(e);
                    ((AbstractTreeListPlugin) p).initTreeToolbar(e);
                }
            });
        }
        if (view.isList()) {
            view.refreshList();
        }
        return view;
    }

    static String openLine(FormShowParameter p) {
        return "open " + p.getFormId() + " " + p.getOpenStyle().getShowType() + " " + JSON.toJSONString(p.getCustomParams());
    }

    private void createControls() {
        JSONObject defs = layout.getJSONObject("controls");
        if (defs == null) {
            return;
        }
        for (String key : defs.keySet()) {
            Control c = newControl(defs.getJSONObject(key).getString("type"));
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
            if (defs.getJSONObject(key).containsKey("default")) {
                model.getDataEntity().set(key, defs.getJSONObject(key).get("default"));
            }
            if ("CreaterField".equals(defs.getJSONObject(key).getString("type"))) {
                model.getDataEntity().set(key, RequestContext.get().getCurrUserId());
            }
        }
    }

    private static Control newControl(String type) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(type, e);
            }
        }
        return new Control();
    }

    public JSONObject controlDef(String key) {
        JSONObject defs = layout.getJSONObject("controls");
        return defs == null ? null : defs.getJSONObject(key);
    }

    public String entityName() {
        String entity = layout.getString("entity");
        return entity != null ? entity : parameter.getFormId();
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    void firePropertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    public ListSelectedRowCollection selection() {
        return selection;
    }

    public void select(Collection<Object> pks) {
        selection = new ListSelectedRowCollection();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            for (DynamicObject r : listRows) {
                if (String.valueOf(r.getPkValue()).equals(String.valueOf(pk))) {
                    row = new ListSelectedRow(r.getPkValue());
                    row.setName(r.getString("name"));
                    row.setNumber(r.getString("number"));
                }
            }
            selection.add(row);
        }
    }

    /**
     * The list's rows: the plugins' setFilter filters, the filters the list was opened with and
     * those of its filter panel go to the data provider that a plugin hands in, or else pick the
     * entity's store rows.
     */
    public void refreshList() {
        listDirty = false;
        SetFilterEvent e = new SetFilterEvent(this);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        for (Control c : controls.values()) {
            if (c instanceof FilterContainer) {
                filters.addAll(((FilterContainer) c).getListFilters());
            }
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
            }
        });
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        provider.setEntityName(entityName());
        provider.setQFilters(filters);
        DynamicObjectCollection rows = provider.getData(0, Integer.MAX_VALUE);
        listRows = rows == null ? new ArrayList<>() : new ArrayList<>(rows);
    }

    /** The list reloads when the current console command ends. */
    public void markListDirty() {
        listDirty = true;
    }

    /** A list's plugins hear its toolbar "toolbarap", a tree list's its tree "treeview". */
    private void registerListPlugins() {
        if (!isList()) {
            return;
        }
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin && controls.get("toolbarap") instanceof Toolbar) {
                ((Toolbar) controls.get("toolbarap")).addItemClickListener(p);
            }
            if (p instanceof AbstractTreeListPlugin && controls.get("treeview") instanceof TreeView) {
                ((TreeView) controls.get("treeview")).addTreeNodeClickListener((AbstractTreeListPlugin) p);
                ((TreeView) controls.get("treeview")).addTreeNodeQueryListener((AbstractTreeListPlugin) p);
            }
        }
    }

    /** A bill opened with a pk shows a copy of its store row. */
    private void loadBill() {
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
            DynamicObject row = host.store.byId(entityName(), ((BillShowParameter) parameter).getPkId());
            if (row != null) {
                model.setDataEntity(Store.copy(row));
            }
        }
    }

    /** A page of the main window's tabs: the open form with that page id comes to the front. */
    public void activatePage(String pageId) {
        if (host.view(pageId) != null) {
            host.activate(pageId);
        }
    }

    /** The main window that console-opened forms sit in: only its page tabs "_submaintab_". */
    static FormView main(Host host) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("main");
        p.setPageId("main");
        FormView main = new FormView(host, p,
            JSON.parseObject("{\"type\": \"form\", \"controls\": {\"_submaintab_\": {\"type\": \"Tab\"}}}"), null);
        main.createControls();
        return main;
    }

    boolean isList() {
        return parameter instanceof ListShowParameter;
    }

    /** The operation flow: beforeDoOperation, the platform's operation, afterDoOperation. */
    @Override
    public void invokeOperation(String operateKey) {
        if (isList() && selection.isEmpty() && !Operations.WITHOUT_ROWS.contains(operateKey)) {
            host.print("error: 请选择要执行的数据。");
            return;
        }
        FormOperate op = new FormOperate(operateKey, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selection);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return;
        }
        OperationResult result = Operations.run(this, operateKey);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        if (isList() && List.of("refresh", "delete", "enable", "disable").contains(operateKey)) {
            refreshList();
        }
    }

    /** Answers the pending confirm box. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener l = pendingConfirm;
        pendingConfirm = null;
        if (l == null) {
            throw new IllegalStateException("no confirm box is open");
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
        if (l.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(e);
        } else {
            fire(p -> p.confirmCallBack(e));
        }
    }

    public String show(String key) {
        if ("list".equals(key)) {
            StringJoiner j = new StringJoiner("\n");
            JSONArray columns = layout.getJSONArray("columns");
            for (DynamicObject row : listRows) {
                StringJoiner r = new StringJoiner(" | ", "row: ", "");
                r.add(String.valueOf(row.getPkValue()));
                for (Object c : columns == null ? List.of("number", "name") : columns) {
                    r.add(format(row.get(c.toString())));
                }
                j.add(r.toString());
            }
            return j.add("rows: " + listRows.size()).toString();
        }
        if (controls.get(key) instanceof TreeView) {
            StringJoiner j = new StringJoiner("\n");
            for (TreeNode n : ((TreeView) controls.get(key)).getRoots()) {
                showNode(j, n, 0);
            }
            return j.add("focus: " + ((TreeView) controls.get(key)).getTreeState().getFocusNodeId()).toString();
        }
        if (controls.get(key) instanceof Tab) {
            StringJoiner j = new StringJoiner("|", key + " = " + ((Tab) controls.get(key)).getCurrentTab() + " [", "]");
            ((Tab) controls.get(key)).getPages().forEach((k, caption) -> j.add(k + " " + caption));
            return j.toString();
        }
        if (controls.get(key) instanceof EntryGrid || key != null && model.getDataEntity().get(key) instanceof DynamicObjectCollection
            && !(controls.get(key) instanceof MulBasedataEdit)) {
            StringJoiner j = new StringJoiner("\n");
            int i = 0;
            for (DynamicObject row : model.getEntryEntity(key)) {
                StringJoiner r = new StringJoiner(", ", "row " + i++ + ": ", "");
                row.values().forEach((k, v) -> r.add(k + "=" + format(v)));
                j.add(r.toString());
            }
            return j.add("rows: " + i).toString();
        }
        if ("status".equals(key) && !controls.containsKey(key)) {
            return "status = " + parameter.getStatus();
        }
        if (key == null) {
            StringJoiner j = new StringJoiner(", ");
            for (Map.Entry<String, Object> e : model.getDataEntity().values().entrySet()) {
                j.add(e.getKey() + "=" + format(e.getValue()));
            }
            return j.toString();
        }
        Object value = model.getDataEntity().get(key);
        if (value instanceof DynamicObjectCollection && controls.get(key) instanceof EntryGrid) {
            StringJoiner j = new StringJoiner("\n");
            int i = 0;
            for (DynamicObject row : (DynamicObjectCollection) value) {
                StringJoiner r = new StringJoiner(" | ", "row: " + i++ + " | ", "");
                row.values().forEach((k, v) -> r.add(k + "=" + format(v)));
                j.add(r.toString());
            }
            return j.add("rows: " + i).toString();
        }
        StringBuilder sb = new StringBuilder(key).append(" = ").append(format(value));
        Control c = controls.get(key);
        if (c instanceof ComboEdit) {
            StringJoiner j = new StringJoiner("|", " [", "]");
            ((ComboEdit) c).getComboItems().forEach(i -> j.add(i.getValue()));
            sb.append(j);
        }
        if (hidden.contains(key)) {
            sb.append(" (hidden)");
        }
        if (disabled.contains(key)) {
            sb.append(" (disabled)");
        }
        return sb.toString();
    }

    private static void showNode(StringJoiner j, TreeNode n, int depth) {
        j.add("node: " + "  ".repeat(depth) + n.getId() + " " + n.getText());
        if (n.getChildren() != null) {
            for (TreeNode c : n.getChildren()) {
                showNode(j, c, depth + 1);
            }
        }
    }

    static String format(Object v) {
        if (v instanceof DynamicObject && ((DynamicObject) v).containsProperty("fbasedataid")) {
            return format(((DynamicObject) v).get("fbasedataid"));
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object label = o.containsProperty("name") ? o.get("name") : o.get("number");
            return o.getPkValue() + (label == null ? "" : "(" + label + ")");
        }
        if (v instanceof Collection) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            ((Collection<?>) v).forEach(x -> j.add(format(x)));
            return j.toString();
        }
        return String.valueOf(v);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public IFormView getView(String pageId) {
        return host.view(pageId);
    }

    /** A form opened from the console sits in the main window. */
    @Override
    public IFormView getParentView() {
        return parent != null ? parent : host.mainView();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void showForm(FormShowParameter p) {
        if (layout(p.getFormId()) != null) {
            open(host, p, this);
        } else {
            host.print(openLine(p));
        }
    }

    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        host.views.remove(pageId);
        host.print("closed " + getFormId());
        fire(p -> p.pageRelease(new EventObject(this)));
        if (isList() && ((ListShowParameter) parameter).isLookUp() && returnData == null && !selection.isEmpty()) {
            returnData = selection;
        }
        if (parent != null && parameter.getCloseCallBack() != null
            && parameter.getCloseCallBack().getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) parameter.getCloseCallBack().getPlugin()).closedCallBack(
                new ClosedCallBackEvent(parent, parameter.getCloseCallBack().getActionId(), returnData));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /**
     * Does nothing here, unlike the platform's view, which pushes the model's current values to
     * the client page.
     */
    @Override
    public void updateView() {
    }

    /**
     * Does nothing for the given key either, unlike the platform's view, which refreshes that
     * control on the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            if (Boolean.TRUE.equals(visible)) {
                hidden.remove(k);
            } else {
                hidden.add(k);
            }
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            if (Boolean.FALSE.equals(enable)) {
                disabled.add(k);
            } else {
                disabled.remove(k);
            }
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    @Override
    public void showMessage(String message) {
        host.print("message: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        host.print("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer millis) {
        // The display time is ignored and the tip prints at once, unlike the platform's view,
        // which shows the tip for the given time.
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        host.print("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer millis) {
        // The display time is ignored here as well, unlike the platform's view, which shows the
        // notice for the given time.
        showSuccessNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        host.print("error: " + message);
    }

    @Override
    public void showErrMessage(String message, String title) {
        host.print("error: " + title + " " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        host.print("confirm " + listener.getCallBackId() + ": " + message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        // The detail, confirm type and button names are dropped, so only the message and callback
        // id are printed, unlike the platform's box, which shows them.
        showConfirm(message, options, listener);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selection;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        host.print("metadata " + key + " " + new java.util.TreeMap<>(metadata));
    }

    /** A list's toolbar item clicks reach every plugin of the list, as the platform's list does. */
    private void listensToToolbars() {
        for (Control c : controls.values()) {
            if (c instanceof Toolbar) {
                plugins.forEach(((Toolbar) c)::addItemClickListener);
            }
        }
    }

    /**
     * The list shows its bill: page id "<list page id>_<bill form id>_<pk>", beforeShowBill, then
     * showForm.
     */
    void showBill(BillOperationStatus status, Object pk) {
        String billFormId = ((ListShowParameter) parameter).getBillFormId();
        BillShowParameter p = new BillShowParameter();
        p.setFormId(billFormId);
        p.setPkId(pk);
        p.setBillStatus(status);
        p.setStatus(OperationStatus.valueOf(status.name()));
        p.setPageId(pageId + "_" + billFormId + "_" + pk);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        fire(pl -> {
            if (pl instanceof AbstractListPlugin) {
                ((AbstractListPlugin) pl).beforeShowBill(e);
            }
        });
        showForm(p);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return host.view(pageId);
    }

    @Override
    public void showLoading(LocaleString message) {
        host.print("loading: " + message);
    }

    /**
     * Does nothing, since showLoading only prints a line, unlike the platform's view, which
     * removes its loading mask here.
     */
    @Override
    public void hideLoading() {
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        host.print("confirm: " + message);
    }

    /**
     * Opens a form firing only the events after preOpenForm (initialize, registerListener,
     * afterCreateNewData, beforeBindData, afterBindData), for testing what lies behind an open
     * check that cannot pass here (the licence check). preOpenForm is not fired at all.
     */
    public static FormView openBehindPreOpen(Host host, FormShowParameter parameter, FormView parent) {
        return open(host, parameter, parent, false);
    }
}

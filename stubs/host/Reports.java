// Host: the report side of the platform. A report layout ("type": "report") names its data plugin
// ("dataPlugin"), its grid columns ("columns") and the columns that show basedata ("refColumns":
// column -> entity). On open the host calls initDefaultQueryParam and setSortAndFilter; `query`
// builds the ReportQueryParam from the filter fields, calls verifyQuery, the data plugin's query,
// and packageData on each row; `export` hands the rows to preProcessExportData; `f7 FIELD` fires
// the picker's BeforeF7Select listeners and prints the list filter and the rows it offers.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.WeakHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

final class Reports {
    private static final Map<FormView, Map<String, SortAndFilterEvent>> GRIDS = new WeakHashMap<>();

    private Reports() {
    }

    static boolean isReport(FormView view) {
        return view != null && "report".equals(view.layout.getString("type"));
    }

    /** After the open events: initDefaultQueryParam, then setSortAndFilter with the grid's columns. */
    static void opened(FormView view) {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filterInfo(view));
        forReport(view, p -> p.initDefaultQueryParam(param));
        Map<String, SortAndFilterEvent> columns = new LinkedHashMap<>();
        for (String key : columns(view)) {
            columns.put(key, new SortAndFilterEvent(key));
        }
        List<SortAndFilterEvent> events = new ArrayList<>(columns.values());
        forReport(view, p -> p.setSortAndFilter(events));
        GRIDS.put(view, columns);
    }

    /** `columns`: each grid column and whether it can be sorted and header-filtered. */
    static void printColumns(Host host, FormView view) {
        for (SortAndFilterEvent e : GRIDS.get(view).values()) {
            host.print("column: " + e.getColumnName() + " sort=" + e.isSort() + " filter=" + e.isFilter());
        }
    }

    /** `query [sort="COL asc|desc"] [filter="COL OP VALUE"]...`; `export` likewise. */
    static void query(Host host, FormView view, List<String> options, boolean export) throws Exception {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filterInfo(view));
        Map<String, SortAndFilterEvent> grid = GRIDS.get(view);
        for (String option : options) {
            String[] kv = option.split("=", 2);
            String[] w = kv[1].trim().split("\\s+", 3);
            SortAndFilterEvent column = grid.get(w[0]);
            if ("sort".equals(kv[0])) {
                if (column == null || !column.isSort()) {
                    throw new IllegalArgumentException("column " + w[0] + " cannot be sorted");
                }
                param.setSortInfo(kv[1].trim());
            } else {
                if (column == null || !column.isFilter()) {
                    throw new IllegalArgumentException("column " + w[0] + " cannot be filtered");
                }
                Object value = "in".equalsIgnoreCase(w[1]) ? Arrays.asList(w[2].split(",")) : w[2];
                param.getFilter().getHeadFilters().add(new QFilter(w[0], w[1], value));
            }
        }
        for (AbstractFormPlugin p : view.plugins) {
            if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(param)) {
                return;
            }
        }
        AbstractReportListDataPlugin data = (AbstractReportListDataPlugin) Class.forName(
            view.layout.getString("dataPlugin")).getDeclaredConstructor().newInstance();
        DataSet result;
        try {
            result = data.query(param, null);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
        DynamicObjectCollection rows = rows(host, view, result);
        if (export) {
            List<AbstractReportColumn> columns = new ArrayList<>();
            columns(view).forEach(key -> columns.add(new AbstractReportColumn() { }));
            forReport(view, p -> p.preProcessExportData(columns, rows, new NumberFormatProvider()));
        } else {
            for (DynamicObject row : rows) {
                forReport(view, p -> p.packageData(new PackageDataEvent(row)));
            }
        }
        for (DynamicObject row : rows) {
            StringJoiner j = new StringJoiner(" | ", export ? "export: " : "row: ", "");
            for (String key : columns(view)) {
                j.add(FormView.format(row.get(key)));
            }
            host.print(j.toString());
        }
        host.print("rows: " + rows.size());
    }

    /**
     * The DataSet's rows; a text cell without value is empty, a basedata column holds its object (from
     * the store, else one with the id).
     */
    private static DynamicObjectCollection rows(Host host, FormView view, DataSet ds) {
        DynamicObjectCollection rows = new DynamicObjectCollection(view.getFormId());
        JSONObject refs = view.layout.getJSONObject("refColumns");
        while (ds != null && ds.hasNext()) {
            Row r = ds.next();
            DynamicObject row = new DynamicObject(view.getFormId());
            for (Field f : ds.getRowMeta().getFields()) {
                Object v = r.get(f.getName());
                String entity = refs == null ? null : refs.getString(f.getName());
                if (v == null && f.getDataType() == DataType.StringType) {
                    v = "";
                }
                if (entity != null && v != null && !"".equals(v)) {
                    DynamicObject ref = host.store.byId(entity, v);
                    if (ref == null) {
                        ref = new DynamicObject(entity);
                        ref.set("id", v);
                    }
                    v = ref;
                }
                row.set(f.getName(), v);
            }
            rows.add(row);
        }
        return rows;
    }

    /** The filter fields' values; a multi-select holds its basedata objects, null when none is picked. */
    static FilterInfo filterInfo(FormView view) {
        FilterInfo info = new FilterInfo();
        JSONObject controls = view.layout.getJSONObject("controls");
        for (String key : controls == null ? List.<String>of() : controls.keySet()) {
            Object v = view.model.getDataEntity().get(key);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection objects = new DynamicObjectCollection(key);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    objects.add(row.containsProperty("fbasedataid") ? row.getDynamicObject("fbasedataid") : row);
                }
                v = objects.isEmpty() ? null : objects;
            }
            info.addFilterItem(key, v);
        }
        return info;
    }

    /** `f7 FIELD`: the picker's listeners, then its list filter and the rows it offers. */
    static void f7(Host host, FormView view, String field) {
        BasedataEdit edit = view.getControl(field);
        String entity = view.controlDef(field).getString("entity");
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(entity);
        edit.fireBeforeF7Select(new BeforeF7SelectEvent(edit, p));
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().getQFilters());
        if (edit.getQFilter() != null) {
            filters.add(edit.getQFilter());
        }
        for (QFilter f : filters) {
            host.print("filter: " + f);
        }
        if (!p.getCustomParams().isEmpty()) {
            host.print("param: " + p.getCustomParams());
        }
        List<DynamicObject> options = host.store.find(entity, filters.toArray(new QFilter[0]));
        for (DynamicObject o : options) {
            host.print("option: " + FormView.format(o));
        }
        host.print("options: " + options.size());
    }

    /** `items FIELD`: a combo's items with their captions. */
    static void items(Host host, FormView view, String field) {
        for (kd.bos.form.field.ComboItem i : ((ComboEdit) view.getControl(field)).getComboItems()) {
            host.print("item: " + i.getValue() + " " + i.getCaption());
        }
    }

    private static List<String> columns(FormView view) {
        return view.layout.getJSONArray("columns").toJavaList(String.class);
    }

    private static void forReport(FormView view, java.util.function.Consumer<AbstractReportFormPlugin> event) {
        view.fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                event.accept((AbstractReportFormPlugin) p);
            }
        });
    }
}

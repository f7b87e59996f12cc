// Host: the data model of an open form: one DynamicObject with the layout's fields, entries as
// collections; setValue outside beginInit/endInit fires propertyChanged, deleteEntryRows fires
// beforeDeleteRow. A sub-entry (an entry whose control names an "entry") holds the rows of its
// parent entry's current row.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassTypeProp;

public class FormModel extends AbstractFormDataModel {
    private final FormView view;
    private DynamicObject data;
    private int initDepth;
    private final List<String> changes = new ArrayList<>();
    private final Map<String, IDataEntityProperty> properties = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormModel(FormView view, String entityName) {
        this.view = view;
        this.data = new DynamicObject(entityName);
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    /** The entry a field belongs to, from the layout's "entry" of that control; null for the header. */
    public String entryOf(String field) {
        JSONObject c = view.controlDef(field);
        return c == null ? null : c.getString("entry");
    }

    /**
     * A reference field holds the referenced object: looked up in the store by id; a multi-select
     * (MulBasedataEdit) holds rows that each reference one object.
     */
    Object toStored(String field, Object value) {
        JSONObject c = view.controlDef(field);
        String type = c == null ? "" : String.valueOf(c.getString("type"));
        if ("TextEdit".equals(type) && value != null && !(value instanceof String)) {
            return String.valueOf(value);
        }
        if ("MuliLangTextEdit".equals(type) && value != null && !(value instanceof LocaleString)) {
            return new OrmLocaleValue(String.valueOf(value));
        }
        String entity = c == null ? null : c.getString("entity");
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (entity == null || value == null || value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
            return value;
        }
        if (value instanceof Collection) {
            boolean mul = c.getString("type").startsWith("MulBasedataEdit");
            DynamicObjectCollection rows = new DynamicObjectCollection(entity);
            for (Object v : (Collection<?>) value) {
                DynamicObject ref = (DynamicObject) toStored(field, v);
                if (mul) {
                    // a multi-select row as the platform keeps it: pkid, fbasedataid, fbasedataid_id
                    DynamicObject row = new DynamicObject(entity);
                    row.set("pkid", (long) rows.size() + 1);
                    row.set("fbasedataid", ref);
                    row.set("fbasedataid_id", ref.getPkValue());
                    ref = row;
                }
                rows.add(ref);
            }
            return rows;
        }
        if ("".equals(value) || "0".equals(value.toString())) {
            return null;
        }
        DynamicObject ref = Host.get().store.byId(entity, value);
        if (ref == null) {
            ref = new DynamicObject(entity);
            ref.set("id", value instanceof String && value.toString().matches("-?\\d+") ? Long.valueOf(value.toString()) : value);
        }
        return ref;
    }

    @Override
    public Object getValue(String name) {
        String entry = entryOf(name);
        return entry == null ? data.get(name) : getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        String entry = entryOf(name);
        if (entry == null) {
            return data.get(name);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex).get(name) : null;
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        setValue(name, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        String entry = entryOf(name);
        DynamicObject target = entry == null ? data : getEntryEntity(entry).get(rowIndex);
        Object old = target.get(name);
        Object stored = toStored(name, value);
        target.set(name, stored);
        if (initDepth == 0) {
            changes.add(name);
            view.firePropertyChanged(new PropertyChangedArgs(() -> name,
                new ChangeData[] {new ChangeData(target, entry == null ? 0 : rowIndex, old, stored)}));
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored and the same object comes back whether it is true or false,
        // unlike the platform's model, which makes sure entry rows are loaded when it is true.
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = entryOf(entryKey);
        if (parent == null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        return parentRow == null ? new DynamicObjectCollection(entryKey) : parentRow.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        addRow(entryKey, rows);
        return rows.size() - 1;
    }

    /** A new row of the entry; its fields take the layout's "default", a CheckBox's is false. */
    private DynamicObject addRow(String entryKey, DynamicObjectCollection rows) {
        DynamicObject row = rows.addNew();
        for (String k : view.layout.getJSONObject("controls").keySet()) {
            JSONObject c = view.controlDef(k);
            if (entryKey.equals(c.getString("entry")) && (c.containsKey("default") || "CheckBox".equals(c.getString("type")))) {
                row.set(k, c.containsKey("default") ? c.get("default") : false);
            }
        }
        return row;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        if (view.getControl(entryKey) instanceof EntryGrid) {
            ((EntryGrid) view.getControl(entryKey)).selectRows();
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public String getChangeDesc() {
        return String.join(",", changes);
    }

    /** A field's property; an ItemClassTypeEdit field's is an ItemClassTypeProp (kept per field). */
    @Override
    public IDataEntityProperty getProperty(String name) {
        JSONObject c = view.controlDef(name);
        if (c != null && "ItemClassTypeEdit".equals(c.getString("type"))) {
            return properties.computeIfAbsent(name, ItemClassTypeProp::new);
        }
        return () -> name;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = Arrays.stream(rowIndexes).filter(i -> i >= 0 && i < rows.size()).sorted().toArray();
        BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs(new EntryProp(entryKey), sorted.clone());
        view.fire(p -> p.beforeDeleteRow(e));
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
    }

    @Override
    public synchronized void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public synchronized int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] created = new int[values.getRows().size()];
        for (int r = 0; r < created.length; r++) {
            DynamicObject row = addRow(entryKey, rows);
            Object[] cells = values.getRows().get(r);
            for (int f = 0; f < values.getFields().size() && f < cells.length; f++) {
                row.set(values.getFields().get(f), toStored(values.getFields().get(f), cells[f]));
            }
            created[r] = rows.size() - 1;
        }
        return created;
    }
}

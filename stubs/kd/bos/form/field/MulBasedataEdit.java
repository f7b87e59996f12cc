// Stand-in of the platform's kd.bos.form.field.MulBasedataEdit: a multi-select reference field. Its
// click opens the F7 list of the layout's entity: the before-select listeners shape the list's
// filter, and the host prints the rows that the list offers (then `set FIELD id,id` picks).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import host.FormView;
import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class MulBasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public void click() {
        String entity = ((FormView) getView()).controlDef(getKey()).getString("entity");
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(entity);
        p.setMultiSelect(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, p);
        for (BeforeF7SelectListener l : new ArrayList<>(listeners)) {
            l.beforeF7Select(e);
        }
        getView().showForm(p);
        List<QFilter> filters = p.getListFilterParameter() == null ? List.of() : p.getListFilterParameter().getQFilters();
        for (DynamicObject row : Host.get().store.find(entity, filters.toArray(new QFilter[0]))) {
            Host.get().print("f7 row: " + row.getPkValue() + " | " + row.get("name"));
        }
    }
}

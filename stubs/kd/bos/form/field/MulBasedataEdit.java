// Stand-in of the platform's kd.bos.form.field.MulBasedataEdit: a multi-select basedata field; its
// value is a collection of rows (pkid, fbasedataid, fbasedataid_id).
package kd.bos.form.field;

import kd.bos.orm.query.QFilter;
import kd.bos.list.ListShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.ShowType;
import kd.bos.dataentity.entity.DynamicObject;
import host.Host;
import host.FormView;
import java.util.List;

public class MulBasedataEdit extends BasedataEdit {

    /**
     * Prints the rows the filters match, where the platform shows a list the user picks rows from.
     */
    public void click() {
        String entity = ((FormView) getView()).controlDef(getKey()).getString("entity");
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(entity);
        p.getOpenStyle().setShowType(ShowType.Modal);
        fireBeforeF7Select(new BeforeF7SelectEvent(this, p));
        getView().showForm(p);
        List<QFilter> filters = p.getListFilterParameter() == null ? List.of() : p.getListFilterParameter().getQFilters();
        for (DynamicObject row : Host.get().store.find(entity, filters.toArray(new QFilter[0]))) {
            Host.get().print("f7 row: " + row.getPkValue() + " | " + row.get("name"));
        }
    }
}

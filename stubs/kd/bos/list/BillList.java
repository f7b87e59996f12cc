// Stand-in of the platform's kd.bos.list.BillList: the list grid; its rows and selection are the
// host list view's.
package kd.bos.list;

import host.FormView;
import kd.bos.form.control.Control;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BillList extends Control {
    public ListSelectedRowCollection getSelectedRows() {
        return ((FormView) getView()).selection();
    }

    public Object getFocusRowPkId() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue();
    }

    /** The list reloads when the current request ends. */
    public void refresh() {
        ((FormView) getView()).markListDirty();
    }
}

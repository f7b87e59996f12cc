// Host: the platform's own operations (save, submit, delete, enable, disable, refresh,
// donothing_*) acting on the entity store; a list's new, copy and modify show its bill, and
// deleteentry deletes the selected rows of the entry grid last clicked.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

final class Operations {
    /** The list operations that need no selected rows; the others are refused without one. */
    static final Set<String> WITHOUT_ROWS = Set.of("new", "refresh", "close");

    private Operations() {
    }

    static OperationResult run(FormView view, String key) {
        OperationResult result = new OperationResult();
        Store store = view.host.store;
        if (!view.isList() && "deleteentry".equals(key)) {
            if (view.clickedGrid != null) {
                view.clickedGrid.deleteSelectedRows();
            }
            return result;
        }
        if (!view.isList()) {
            DynamicObject data = view.model.getDataEntity();
            if ("save".equals(key) || "submit".equals(key)) {
                store.save(data);
                result.getSuccessPkIds().add(data.getPkValue());
                view.host.print("success: " + ("save".equals(key) ? "保存成功。" : "提交成功。"));
            }
            return result;
        }
        String entity = view.entityName();
        List<Object> pks = new ArrayList<>(List.of(view.selection.getPrimaryKeyValues()));
        for (Object pk : pks) {
            DynamicObject row = store.byId(entity, pk);
            if (row == null) {
                continue;
            }
            switch (key) {
                case "delete":
                    store.delete(entity, new QFilter("id", "=", pk));
                    break;
                case "enable":
                case "disable":
                    row.set("enable", "enable".equals(key) ? "1" : "0");
                    store.save(row);
                    break;
                default:
                    break;
            }
            result.getSuccessPkIds().add(pk);
        }
        if ("delete".equals(key) || "enable".equals(key) || "disable".equals(key)) {
            view.host.print("success: " + key + " " + result.getSuccessPkIds().size());
        }
        if ("new".equals(key) || "copy".equals(key)) {
            view.showBill(BillOperationStatus.ADDNEW, null);
        } else if ("modify".equals(key)) {
            view.showBill(BillOperationStatus.EDIT, pks.get(0));
        }
        return result;
    }
}

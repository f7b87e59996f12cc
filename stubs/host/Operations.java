// Host: the platform's own operations (save, submit, delete, enable, disable, refresh,
// donothing_*) acting on the entity store.
package host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

final class Operations {
    private Operations() {
    }

    static OperationResult run(FormView view, String key) {
        OperationResult result = new OperationResult();
        Store store = view.host.store;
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
        if ("new".equals(key)) {
            showNewBill(view, entity);
            return result;
        }
        List<Object> pks = new ArrayList<>(List.of(view.selection.getPrimaryKeyValues()));
        for (Object pk : pks) {
            DynamicObject row = store.byId(entity, pk);
            if (row == null) {
                continue;
            }
            switch (key) {
                case "delete":
                    store.rows(entity).remove(row);
                    break;
                case "enable":
                case "disable":
                    row.set("enable", "enable".equals(key) ? "1" : "0");
                    break;
                default:
                    break;
            }
            result.getSuccessPkIds().add(pk);
        }
        if ("delete".equals(key) || "enable".equals(key) || "disable".equals(key)) {
            view.host.print("success: " + key + " " + result.getSuccessPkIds().size());
        }
        return result;
    }

    /** The list's new: beforeShowBill, then the bill opens in ADDNEW. */
    private static void showNewBill(FormView view, String entity) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(entity);
        bill.setStatus(OperationStatus.ADDNEW);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(view, bill);
        view.fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeShowBill(e);
            }
        });
        view.showForm(bill);
    }
}

// Host: the platform's own operations (save, submit, delete, enable, disable, refresh,
// donothing_*) acting on the entity store.
package host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

final class Operations {
    private Operations() {
    }

    static OperationResult run(FormView view, String key) {
        OperationResult result = new OperationResult();
        Store store = view.host.store;
        if (!view.isList() && "deleteentry".equals(key)) {
            for (Control c : view.controls.values()) {
                if (c instanceof EntryGrid) {
                    ((EntryGrid) c).deleteSelectedRows();
                }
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
}

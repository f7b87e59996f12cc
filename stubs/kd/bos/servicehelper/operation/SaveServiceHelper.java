// Stand-in of the platform's kd.bos.servicehelper.operation.SaveServiceHelper: stores the objects
// in the host's entity store (an entity that the platform keeps in a table goes there, in the open
// transaction, if any), entry rows without an id getting one. Where a form
// layout named after the entity exists (type "form"), it serves as the entity's metadata: a
// reference field set by its id is stored as the referenced object, and an empty create-date field
// (type "CreateDateEdit") gets the save time.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import host.FormView;
import com.alibaba.fastjson.JSONObject;
import java.util.Collection;
import java.util.Date;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            JSONObject layout = FormView.layout(obj.getEntityName());
            if (layout != null && "form".equals(layout.getString("type")) && layout.getJSONObject("controls") != null) {
                applyMetadata(obj, layout.getJSONObject("controls"));
            }
            giveEntryIds(obj);
            Host.get().store.save(obj);
        }
        return objs;
    }

    private static void applyMetadata(DynamicObject obj, JSONObject controls) {
        for (String field : controls.keySet()) {
            JSONObject def = controls.getJSONObject(field);
            String entry = def.getString("entry");
            if ("CreateDateEdit".equals(def.getString("type")) && entry == null && obj.get(field) == null) {
                obj.set(field, new Date());
            }
            String entity = def.getString("entity");
            if (entity == null) {
                continue;
            }
            if (entry == null) {
                if (obj.get(field) != null) {
                    obj.set(field, reference(entity, obj.get(field)));
                }
            } else if (obj.get(entry) instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) obj.get(entry)) {
                    row.set(field, reference(entity, row.get(field)));
                }
            }
        }
    }

    private static Object reference(String entity, Object value) {
        if (value == null || value instanceof DynamicObject || value instanceof Collection) {
            return value;
        }
        DynamicObject ref = new DynamicObject(entity);
        DynamicObject stored = Host.get().store.byId(entity, value);
        if (stored != null) {
            ref.values().putAll(stored.values());
        }
        ref.set("id", value);
        return ref;
    }

    private static void giveEntryIds(DynamicObject obj) {
        for (Object value : obj.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.getPkValue() == null || "0".equals(String.valueOf(row.getPkValue()))) {
                        row.set("id", Host.get().store.newId());
                    }
                    giveEntryIds(row);
                }
            }
        }
    }
}

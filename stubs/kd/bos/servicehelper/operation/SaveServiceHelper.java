// Stand-in of the platform's kd.bos.servicehelper.operation.SaveServiceHelper: stores the objects
// in the entity store (a new object gets an id).
package kd.bos.servicehelper.operation;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            Host.get().store.save(o);
        }
        return objects;
    }
}

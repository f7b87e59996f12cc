// Stand-in of the platform's kd.bos.dataentity.entity.DynamicObjectCollection.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final String entityName;

    public DynamicObjectCollection() {
        this("");
    }

    public DynamicObjectCollection(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObjectCollection(String entityName, Collection<DynamicObject> rows) {
        super(rows);
        this.entityName = entityName;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entityName);
        add(row);
        return row;
    }

    /** An empty collection of rows of that type (the type may be unknown). */
    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        // The parent argument is ignored here, so the new collection is not linked to a parent
        // object as it is on the platform.
        this(type == null ? "" : type.getName());
    }

    public DynamicObjectType getDynamicObjectType() {
        return new DynamicObjectType(entityName);
    }
}

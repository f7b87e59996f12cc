// Stand-in of the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the type
// of a data entity, named by its entity.
package kd.bos.dataentity.metadata.dynamicobject;

public abstract class DynamicObjectType {
    public abstract String getName();
}

// Stand-in of the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the type
// of a DynamicObject, known here by its entity (or entry) name.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

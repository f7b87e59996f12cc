// Stand-in of the platform's kd.bos.entity.PermissionControlType: whether an entity's function
// permissions are checked.
package kd.bos.entity;

public class PermissionControlType {
    private final boolean controlFunction;

    public PermissionControlType(boolean controlFunction) {
        this.controlFunction = controlFunction;
    }

    public boolean isControlFunction() {
        return controlFunction;
    }
}

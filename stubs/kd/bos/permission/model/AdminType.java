// Stand-in of the platform's kd.bos.permission.model.AdminType: the admin types, in the platform's
// order (the ordinal is a stored key); toString gives the type's id.
package kd.bos.permission.model;

public enum AdminType {
    Administrator("1"), SecurityAdministrator("2"), AuditAdministrator("3");

    private final String id;

    AdminType(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}

// Stand-in of the platform's kd.bos.permission.model.AdminType: the kinds of administrator; the
// text of a kind is its code, as perm_admin's "admintype" holds it.
package kd.bos.permission.model;

public enum AdminType {
    Administrator("1");

    private final String code;

    AdminType(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}

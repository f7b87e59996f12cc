// Stand-in of the platform's kd.bos.entity.datamodel.ListSelectedRow.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    private String number;

    public ListSelectedRow(Object primaryKeyValue, String number) {
        this(primaryKeyValue);
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

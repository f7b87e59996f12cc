// Stand-in of the platform's kd.bos.algo.Field: a column of a DataSet (values are kept as
// appended, whatever the declared type).
package kd.bos.algo;

public class Field {
    private final String name;

    public Field(String name, DataType dataType) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

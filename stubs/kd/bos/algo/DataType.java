// Stand-in of the platform's kd.bos.algo.DataType: the declared type of a column.
package kd.bos.algo;

public final class DataType {
    public static final DataType StringType = new DataType();

    private DataType() {
    }
}

// Stand-in of the platform's kd.bos.algo.DataType: the two column types the reports use.
package kd.bos.algo;

public class DataType {
    public static final DataType LongType = new DataType("bigint");
    public static final DataType StringType = new DataType("varchar");

    private final String sqlType;

    private DataType(String sqlType) {
        this.sqlType = sqlType;
    }

    /** The H2 type a value of this type is cast to when DataSet expressions run. */
    String sqlType() {
        return sqlType;
    }

    /** A database or store value as this type: integral numbers as Long, the rest as text. */
    Object convert(Object v) {
        if (v == null) {
            return null;
        }
        if (this == LongType) {
            return v instanceof Number ? (Object) ((Number) v).longValue() : Long.valueOf(v.toString().trim());
        }
        return v.toString();
    }
}

// Stand-in of the platform's kd.bos.algo.Row: field names match without regard to case.
package kd.bos.algo;

public interface Row {
    String getString(String field);
}

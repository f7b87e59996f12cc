// Stand-in of the platform's kd.bos.algo.Input: a source of rows for Algo.createDataSet.
package kd.bos.algo;

public interface Input {
    /** Reads the rows. */
    DataSet read();
}

// Stand-in of the platform's kd.bos.algo.Algo: builds in-memory data sets.
package kd.bos.algo;

public abstract class Algo {
    public static Algo create(String algoKey) {
        return new Algo() {
        };
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}

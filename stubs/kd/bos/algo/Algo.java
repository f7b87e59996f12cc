// Stand-in of the platform's kd.bos.algo.Algo: createDataSet reads each input and appends their
// rows (union all).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {
    private Algo() {
    }

    public static Algo create(String key) {
        return new Algo();
    }

    public DataSet createDataSet(Input... inputs) {
        List<DataSet> sets = new ArrayList<>();
        for (Input in : inputs) {
            if (in != null) {
                sets.add(in.read());
            }
        }
        return sets.get(0).union(sets.subList(1, sets.size()).toArray(new DataSet[0]));
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}

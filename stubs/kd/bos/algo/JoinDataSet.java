// Stand-in of the platform's kd.bos.algo.JoinDataSet: an inner join on equal keys.
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}

// Stand-in of the platform's kd.bos.algo.DataSet: rows read once, front to back; joins and sorts
// give new data sets (see host.ListDataSet).
package kd.bos.algo;

public interface DataSet {
    boolean hasNext();

    Row next();

    JoinDataSet join(DataSet other);

    DataSet orderBy(String[] fields);

    void close();
}

// Stand-in of the platform's kd.bos.mvc.list.ListDataProvider: gives a list its rows. The host
// sets the list entity and the list's filters; by default the rows are the entity's store rows
// that pass them.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private final QueryResult queryResult = new QueryResult();
    private String entityName;
    private List<QFilter> qFilters = new ArrayList<>();

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = new ArrayList<>(qFilters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entityName,
            Host.get().store.find(entityName, qFilters.toArray(new QFilter[0])));
        queryResult.setDataCount(rows.size());
        queryResult.setCollection(rows);
        return rows;
    }

    /** The count and the rows of the last query. */
    public static class QueryResult {
        private int dataCount;
        private DynamicObjectCollection collection;

        public void setDataCount(int dataCount) {
            this.dataCount = dataCount;
        }

        public void setCollection(DynamicObjectCollection collection) {
            this.collection = collection;
        }
    }
}

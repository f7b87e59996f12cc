// Stand-in of the platform's kd.bos.report.events.SortAndFilterEvent: whether the report grid
// lets a column be sorted and header-filtered (both off by default).
package kd.bos.report.events;

public class SortAndFilterEvent {
    private final String columnName;
    private boolean sort;
    private boolean filter;

    public SortAndFilterEvent(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public boolean isSort() {
        return sort;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }

    public boolean isFilter() {
        return filter;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }
}

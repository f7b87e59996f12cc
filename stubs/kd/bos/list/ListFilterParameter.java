// Stand-in of the platform's kd.bos.list.ListFilterParameter: the filters of a list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qFilters;

    public ListFilterParameter() {
        this(null, null);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        // The orderBy argument is dropped in this stub, while the platform's class keeps it.
        this.qFilters = qFilters == null ? new ArrayList<>() : new ArrayList<>(qFilters);
    }
}

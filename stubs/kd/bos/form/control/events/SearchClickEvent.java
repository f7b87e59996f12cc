// Stand-in of the platform's kd.bos.form.control.events.SearchClickEvent: the source is the
// FilterContainer.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
    private final List<Map<String, List<Object>>> fastFilterValues;
    private final List<QFilter> fastQFilters;

    public SearchClickEvent(Object source, List<Map<String, List<Object>>> fastFilterValues, List<QFilter> fastQFilters) {
        super(source);
        this.fastFilterValues = fastFilterValues;
        this.fastQFilters = fastQFilters;
    }

    public List<Map<String, List<Object>>> getFastFilterValues() {
        return fastFilterValues;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}

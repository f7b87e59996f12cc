// Stand-in of the platform's kd.bos.filter.FilterContainer: the list's filter panel. The host's
// search fills the fast filter (each field "like %value%", or-ed) and fires the search listeners,
// then the after-search listeners; a common filter is "field = value". The list's query takes both.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.FormView;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.orm.query.QFilter;

public class FilterContainer extends Control {
    private final List<SearchClickListener> searchListeners = new ArrayList<>();
    private final List<AfterSearchClickListener> afterSearchListeners = new ArrayList<>();
    private final List<Map<String, List<Object>>> fastValues = new ArrayList<>();
    private final List<QFilter> fastFilters = new ArrayList<>();
    private final Map<String, QFilter> commonFilters = new LinkedHashMap<>();

    public void addSearchClickListener(SearchClickListener listener) {
        searchListeners.add(listener);
    }

    public void addAfterSearchClickListener(AfterSearchClickListener listener) {
        afterSearchListeners.add(listener);
    }

    /** The host's search takes the field names as typed. */
    public void setBillFormId(String billFormId) {
    }

    public FilterContainerFilterValues getCachedFilterValues() {
        return new FilterContainerFilterValues(new FilterKeyValueCollections(fastValues));
    }

    public void clearFast() {
        fastValues.clear();
        fastFilters.clear();
    }

    /** The host's search: no fields (or no value) is an empty search. */
    public void search(List<String> fields, String value) {
        clearFast();
        if (!fields.isEmpty() && value != null && !value.isEmpty()) {
            Map<String, List<Object>> entry = new HashMap<>();
            entry.put("FieldName", new ArrayList<>(fields));
            entry.put("Value", new ArrayList<>(List.of(value)));
            fastValues.add(entry);
            QFilter filter = null;
            for (String f : fields) {
                QFilter like = new QFilter(f, "like", "%" + value + "%");
                filter = filter == null ? like : filter.or(like);
            }
            fastFilters.add(filter);
        }
        SearchClickEvent e = new SearchClickEvent(this, new ArrayList<>(fastValues), new ArrayList<>(fastFilters));
        for (SearchClickListener l : new ArrayList<>(searchListeners)) {
            l.search(e);
        }
        for (AfterSearchClickListener l : new ArrayList<>(afterSearchListeners)) {
            l.click(e);
        }
        ((FormView) getView()).markListDirty();
    }

    /** The host's common filter: "field = value"; an empty value removes it. */
    public void setCommonFilter(String field, String value) {
        if (value == null || value.isEmpty()) {
            commonFilters.remove(field);
        } else {
            commonFilters.put(field, new QFilter(field, "=", value));
        }
        ((FormView) getView()).markListDirty();
    }

    /** The filters the list's query takes: the common ones, then the fast one. */
    public List<QFilter> getListFilters() {
        List<QFilter> filters = new ArrayList<>(commonFilters.values());
        filters.addAll(fastFilters);
        return filters;
    }
}

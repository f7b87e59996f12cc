// Stand-in of the platform's kd.bos.entity.filter.FilterKeyValueCollections: filter values as
// maps of "FieldName" and "Value" lists.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterKeyValueCollections {
    private final List<Map<String, List<Object>>> values;

    public FilterKeyValueCollections(List<Map<String, List<Object>>> values) {
        this.values = values;
    }

    public List<Map<String, List<Object>>> createFilterValuesList() {
        return new ArrayList<>(values);
    }
}

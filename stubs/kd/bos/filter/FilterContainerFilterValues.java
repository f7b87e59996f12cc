// Stand-in of the platform's kd.bos.filter.FilterContainerFilterValues.
package kd.bos.filter;

import kd.bos.entity.filter.FilterKeyValueCollections;

public class FilterContainerFilterValues {
    private final FilterKeyValueCollections fastFilterValues;

    public FilterContainerFilterValues(FilterKeyValueCollections fastFilterValues) {
        this.fastFilterValues = fastFilterValues;
    }

    public FilterKeyValueCollections getFastFilterValues() {
        return fastFilterValues;
    }
}

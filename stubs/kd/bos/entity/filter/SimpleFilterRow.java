// Stand-in of the platform's kd.bos.entity.filter.SimpleFilterRow: one condition of a filter
// condition: field, compare operator (as written, e.g. "=", "like"), values and the logic
// ("0" and, "1" or) that joins it to the condition before.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SimpleFilterRow {
    private String fieldName;
    private String compareType;
    private List<Map<String, Object>> value = new ArrayList<>();
    private String logic;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<Map<String, Object>> getValue() {
        return value;
    }

    public void setValue(List<Map<String, Object>> value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}

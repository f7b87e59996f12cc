// Stand-in of the platform's kd.bos.entity.filter.FilterBuilder: builds a filter condition into a
// script over the field keys and a readable text over the fields' display names, e.g.
// "物料分组 = 原材料 AND 编码 like A%".
package kd.bos.entity.filter;

import java.util.StringJoiner;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private TimeService timeService;
    private UserService userService;
    private String[] script = {"", ""};

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void setTimeService(TimeService timeService) {
        this.timeService = timeService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void buildFilter() {
        StringBuilder keys = new StringBuilder();
        StringBuilder text = new StringBuilder();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (keys.length() > 0) {
                String logic = "1".equals(row.getLogic()) ? " OR " : " AND ";
                keys.append(logic);
                text.append(logic);
            }
            StringJoiner values = new StringJoiner(",");
            row.getValue().forEach(v -> values.add(String.valueOf(v.get("value"))));
            DynamicProperty p = entityType == null ? null : entityType.getProperty(row.getFieldName());
            String tail = " " + row.getCompareType() + " " + values;
            keys.append(row.getFieldName()).append(tail);
            text.append(p == null ? row.getFieldName() : p.getDisplayName().toString()).append(tail);
        }
        script = new String[] {keys.toString(), text.toString()};
    }

    public String[] buildFilterScript() {
        return script;
    }
}

// Stand-in of the platform's kd.bos.permission.log.model.LogNewDataRuleWrapper: the apps and
// entities that a role's data rules (new style) name.
package kd.bos.permission.log.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LogNewDataRuleWrapper {
    /** "appId|entityNumber". */
    private final Set<String> appEntities = new LinkedHashSet<>();

    public LogNewDataRuleWrapper(Set<String> appEntities) {
        this.appEntities.addAll(appEntities);
    }

    /** One {appId: entityNumber} map each. */
    public List<Map<String, String>> getNewDRAppEntityList() {
        List<Map<String, String>> list = new ArrayList<>();
        for (String s : appEntities) {
            String[] parts = s.split("\\|", 2);
            list.add(Map.of(parts[0], parts[1]));
        }
        return list;
    }

    public Set<String> getNewDRAppEntitySet() {
        return new LinkedHashSet<>(appEntities);
    }
}

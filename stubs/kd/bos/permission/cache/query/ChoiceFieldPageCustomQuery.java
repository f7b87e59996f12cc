// Stand-in of the platform's kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery: the fields
// of an entity (store bos_entityproperty rows) as field_id / field_name maps.
package kd.bos.permission.cache.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class ChoiceFieldPageCustomQuery {
    public List<Map<String, String>> parseProperty(MainEntityType entityType) {
        List<Map<String, String>> fields = new ArrayList<>();
        for (DynamicObject p : Host.get().store.find("bos_entityproperty",
            new QFilter("entity", "=", entityType.getName()))) {
            fields.add(Map.of("field_id", p.getString("key"), "field_name", p.getString("name")));
        }
        return fields;
    }
}

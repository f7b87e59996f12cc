// Stand-in of the platform's kd.bos.entity.MainEntityType: an entity's number, display name and
// properties.
package kd.bos.entity;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final LocaleString displayName;

    public MainEntityType(String name, LocaleString displayName) {
        super(name);
        this.displayName = displayName;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The property, from the store's bos_entityproperty rows (entity, key, name); null when none. */
    public DynamicProperty getProperty(String key) {
        for (DynamicObject p : Host.get().store.find("bos_entityproperty", new QFilter("entity", "=", getName()),
            new QFilter("key", "=", key))) {
            return new DynamicProperty(key, new LocaleString(p.getString("name")));
        }
        return null;
    }
}

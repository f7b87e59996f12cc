// Stand-in of the platform's kd.bos.entity.property.ItemClassTypeProp: the property that holds the
// entity type of an item-class field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class ItemClassTypeProp implements IDataEntityProperty {
    private final String name;
    private MainEntityType itemType;

    public ItemClassTypeProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setItemType(MainEntityType itemType) {
        this.itemType = itemType;
    }
}

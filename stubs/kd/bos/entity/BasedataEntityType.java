// Stand-in of the platform's kd.bos.entity.BasedataEntityType: a basedata entity, whose number and
// name are its "number" and "name" properties.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name, LocaleString displayName) {
        super(name, displayName);
    }

    public String getNumberProperty() {
        return "number";
    }

    public String getNameProperty() {
        return "name";
    }
}

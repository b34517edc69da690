// Stand-in for the platform's main entity type (a form's or bill's entity).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }
}

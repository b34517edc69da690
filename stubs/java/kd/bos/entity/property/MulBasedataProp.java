// Stand-in for the platform's multi-reference field: rows each referring to a record.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    private String baseEntityId;
    private String displayProp;
    private String lookupProp;
    private IDataEntityProperty refBaseProp;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void setLookupProp(String lookupProp) {
        this.lookupProp = lookupProp;
    }

    public DynamicObjectType getComplexType() {
        return getItemType();
    }

    public IDataEntityProperty getRefBaseProp() {
        return refBaseProp;
    }
}

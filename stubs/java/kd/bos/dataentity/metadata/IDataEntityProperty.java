// Stand-in for the platform's field descriptor: the field's name and caption.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    default LocaleString getDisplayName() {
        return new LocaleString(getName());
    }
}

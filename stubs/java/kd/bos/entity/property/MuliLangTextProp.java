// Stand-in for the platform's multilingual text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MuliLangTextProp extends TextProp {
    private DynamicCollectionProperty localeProperty;
    private TextProp localeTextProperty;

    public void setLocaleProperty(DynamicCollectionProperty localeProperty, TextProp localeTextProperty) {
        this.localeProperty = localeProperty;
        this.localeTextProperty = localeTextProperty;
    }
}

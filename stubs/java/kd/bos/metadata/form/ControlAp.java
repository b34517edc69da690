// Stand-in for the platform's control metadata: the properties a plug-in sets, turned into the
// control's metadata map (createControl) or into a runtime control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.form.control.Control;

public class ControlAp {
    protected final Map<String, Object> properties = new LinkedHashMap<>();

    protected Object put(String name, Object value) {
        properties.put(name, value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value);
        return this;
    }

    public String getKey() {
        return (String) properties.get("key");
    }

    public void setKey(String key) {
        put("key", key);
    }

    public void setId(String id) {
        put("id", id);
    }

    public void setName(LocaleString name) {
        put("text", name);
    }

    public void setWidth(LocaleString width) {
        put("width", width);
    }

    public void setHeight(LocaleString height) {
        put("height", height);
    }

    public void setStyle(Style style) {
        put("style", style.toMap());
    }

    public void setForeColor(String color) {
        put("forecolor", color);
    }

    public void setBackColor(String color) {
        put("backcolor", color);
    }

    public void setFontSize(int size) {
        put("fontsize", size);
    }

    public void setGrow(Integer grow) {
        put("grow", grow);
    }

    public void setShrink(int shrink) {
        put("shrink", shrink);
    }

    public void setRadius(String radius) {
        put("radius", radius);
    }

    public void setAlignSelf(String align) {
        put("alignself", align);
    }

    public void setClickable(Boolean clickable) {
        put("clickable", clickable);
    }

    public void setHidden(Boolean hidden) {
        put("hidden", hidden);
    }

    public void setZIndex(int zIndex) {
        put("zindex", zIndex);
    }

    public void setCtlTips(Tips tips) {
        put("tips", tips.getContent());
    }

    /** The control's metadata, as the page receives it. */
    public Map<String, Object> createControl() {
        return new LinkedHashMap<>(properties);
    }

    /** The runtime control of this metadata. */
    public Control buildRuntimeControl() {
        Control control = new Control();
        control.setKey(getKey());
        return control;
    }
}

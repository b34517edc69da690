// Part of the platform stand-in: the data model of one page. Setting a value converts it by the
// field's kind (an id to the referenced record, a text to a multilingual value or a date) and,
// outside beginInit/endInit, fires propertyChanged on the page's plug-ins when it changed.
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.FormMeta;
import kd.bos.runner.Platform;

public class FormDataModel implements IDataModel {
    private final FormView view;
    private final FormMeta meta;
    private DynamicObject data;
    private int init;

    public FormDataModel(FormView view, FormMeta meta, DynamicObject data) {
        this.view = view;
        this.meta = meta;
        this.data = data;
    }

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        return getValue(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        Object converted = convert(key, value);
        Object old = data.get(key);
        data.set(key, converted);
        if (init == 0 && !QFilter.same(old, converted)) {
            PropertyChangedArgs args = new PropertyChangedArgs(() -> key,
                    new ChangeData[]{new ChangeData(row < 0 ? 0 : row, data, old, converted)});
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    /** A value as the field's kind holds it. */
    public Object convert(String key, Object value) {
        String kind = meta.kind(key);
        if ("ref".equals(kind) && !(value instanceof DynamicObject)) {
            return value == null || "".equals(value) || "0".equals(value.toString()) ? null
                    : Platform.get().store().load(meta.refEntity(key), value);
        }
        if ("locale".equals(kind) && value instanceof String) {
            return new OrmLocaleValue((String) value);
        }
        if ("date".equals(kind) && value instanceof String) {
            return Platform.parseDate((String) value);
        }
        return value;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }
}

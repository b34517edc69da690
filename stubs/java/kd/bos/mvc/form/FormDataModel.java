// Part of the platform stand-in: the data model of one page. Setting a value converts it by the
// field's kind (Kinds) and, outside beginInit/endInit, fires propertyChanged on the page's
// plug-ins when it changed. A field of an entry (metadata "entry.field") is set on the entry's
// current (or given) row.
package kd.bos.mvc.form;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.FormMeta;
import kd.bos.runner.Kinds;
import kd.bos.runner.Platform;

public class FormDataModel implements IDataModel {
    private final FormView view;
    private final FormMeta meta;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private int init;
    private boolean changed;

    public FormDataModel(FormView view, FormMeta meta, DynamicObject data) {
        this.view = view;
        this.meta = meta;
        setDataEntity(data);
    }

    /** The record a field lives on: the entry row for an entry's field, else the page's record. */
    private DynamicObject holder(String key, int row) {
        String entry = meta.entryOf(key);
        if (entry == null || row < 0) {
            return entry == null ? data : null;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        String entry = meta.entryOf(key);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject holder = holder(key, row);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = meta.entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        if (holder == null) {
            return;
        }
        Object converted = convert(key, value);
        Object old = holder.get(key);
        holder.set(key, converted);
        if (init == 0 && !QFilter.same(old, converted)) {
            changed = true;
            PropertyChangedArgs args = new PropertyChangedArgs(() -> key,
                    new ChangeData[]{new ChangeData(Math.max(row, 0), holder, old, converted)});
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    /**
     * A value as the field's kind holds it; where the metadata names no kind, as the page's entity
     * type (with the fields plug-ins added at run time) gives it: date, reference or check box.
     */
    public Object convert(String key, Object value) {
        if (meta.kind(key) == null) {
            IDataEntityProperty property = data.getDataEntityType().getProperty(key);
            if (property instanceof DateProp) {
                return Kinds.value("date", null, value);
            }
            if (property instanceof BasedataProp) {
                return Kinds.value("ref", ((BasedataProp) property).getBaseEntityId(), value);
            }
            if (property instanceof BooleanProp) {
                return Kinds.value("boolean", null, value);
            }
        }
        return Kinds.value(meta.kind(key), meta.refEntity(key), value);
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
        Kinds.fillEmpty(meta, data);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) data.getDataEntityType();
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return data.getDataEntityType().getProperty(key);
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Does nothing in this stub, while the platform's model writes its data to the page cache so
     * that the next request sees it.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }

    /** An entry's rows; a sub-entry (an entry of an entry) is that of the parent entry's current row. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        String parent = meta.entryOf(entry);
        if (parent == null) {
            return data.getDynamicObjectCollection(entry);
        }
        DynamicObjectCollection parentRows = getEntryEntity(parent);
        int row = getEntryCurrentRowIndex(parent);
        return row < parentRows.size() ? parentRows.get(row).getDynamicObjectCollection(entry) : new DynamicObjectCollection();
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        rows.addNew().set("id", Platform.get().store().genLongId());
        currentRows.put(entry, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        DynamicObjectCollection entryRows = getEntryEntity(entry);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] < entryRows.size()) {
                entryRows.remove(sorted[i]);
            }
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public void moveEntryRowsUp(String entry, int[] rows) {
        for (int row : rows) {
            moveEntryRowUp(entry, row);
        }
    }

    @Override
    public void moveEntryRowsDown(String entry, int[] rows) {
        for (int i = rows.length - 1; i >= 0; i--) {
            moveEntryRowDown(entry, rows[i]);
        }
    }

    @Override
    public void moveEntryRowUp(String entry, int row) {
        if (row > 0 && row < getEntryRowCount(entry)) {
            swap(entry, row, row - 1);
        }
    }

    @Override
    public void moveEntryRowDown(String entry, int row) {
        if (row >= 0 && row < getEntryRowCount(entry) - 1) {
            swap(entry, row, row + 1);
        }
    }

    /** Two rows of an entry change places; the grid's selection and current row follow them. */
    private void swap(String entry, int row, int other) {
        Collections.swap(getEntryEntity(entry), row, other);
        Control grid = view.getControl(entry);
        if (grid instanceof EntryGrid) {
            int[] selected = ((EntryGrid) grid).getSelectRows().clone();
            for (int i = 0; i < selected.length; i++) {
                selected[i] = selected[i] == row ? other : selected[i] == other ? row : selected[i];
            }
            int focus = getEntryCurrentRowIndex(entry);
            ((EntryGrid) grid).selectRows(selected, focus == row ? other : focus == other ? row : focus);
        }
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }
}

// Part of the platform stand-in: a list page of an entity's stored records. It keeps the rows its
// data provider gave, the columns and the user's selection.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.FormMeta;
import kd.bos.runner.Platform;

public class ListView extends FormView implements IListView {
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final BillList list = new BillList();
    private List<FilterColumn> filterColumns = new ArrayList<>();
    private final List<QFilter> treeFilters = new ArrayList<>();

    public ListView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
        list.setKey("billlistap");
        list.setView(this);
        index(list);
    }

    /** The page's list control: it holds the rows and the selection. */
    public BillList getList() {
        return list;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<FilterColumn> filterColumns) {
        this.filterColumns = filterColumns;
    }

    /** The filters of the tree node the user clicked last. */
    public List<QFilter> getTreeFilters() {
        return treeFilters;
    }

    @Override
    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
        list.setRows(rows);
    }

    /** The user selects rows by primary key; the last one is focused. */
    public void select(List<Object> ids) {
        List<Integer> indexes = new ArrayList<>();
        for (Object id : ids) {
            for (int i = 0; i < rows.size(); i++) {
                if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(id))) {
                    indexes.add(i);
                }
            }
        }
        list.selectRows(indexes.stream().mapToInt(Integer::intValue).toArray());
    }

    @Override
    public void refresh() {
        Platform.get().loadList(this);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection selection = new ListSelectedRowCollection();
        for (ListSelectedRow row : list.getSelectedRows()) {
            selection.add(row(row.getPrimaryKeyValue()));
        }
        return selection;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        Object focus = getFocusRowPkId();
        return focus == null ? null : row(focus);
    }

    private ListSelectedRow row(Object id) {
        ListSelectedRow row = new ListSelectedRow(id);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject record = rows.get(i);
            if (String.valueOf(record.getPkValue()).equals(String.valueOf(id))) {
                row.setPrimaryKeyValue(record.getPkValue());
                row.setRowKey(i);
                row.setName(record.getString("name"));
            }
        }
        return row;
    }

    @Override
    public Object getFocusRowPkId() {
        ListSelectedRowCollection selection = list.getSelectedRows();
        return selection.isEmpty() ? null : selection.get(selection.size() - 1).getPrimaryKeyValue();
    }

    @Override
    public void clearSelection() {
        list.selectRows(new int[0]);
    }

    /** A list page is a form of its own (the platform's bos_list, or its list form): not the bill's entity. */
    @Override
    public String getEntityId() {
        String formId = getFormShowParameter().getFormId();
        return formId.equals(getBillFormId()) ? "bos_list" : formId;
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }
}

// Stand-in for the platform's list control embedded in a form: it lists an entity's records
// (its billFormId custom parameter or the form's "billformid" metadata), with its filter
// listeners, selection and hyperlinks.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterListener;

public class BillList extends Control {
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private int[] selected = new int[0];

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public List<SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperLinkClickListeners() {
        return hyperLinkClickListeners;
    }

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void selectRows(int[] indexes) {
        selected = indexes;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection selection = new ListSelectedRowCollection();
        for (int index : selected) {
            if (index < rows.size()) {
                ListSelectedRow row = new ListSelectedRow(rows.get(index).getPkValue());
                row.setRowKey(index);
                selection.add(row);
            }
        }
        return selection;
    }

    public Object getFocusRowPkId() {
        int last = selected.length == 0 ? -1 : selected[selected.length - 1];
        return last < 0 || last >= rows.size() ? null : rows.get(last).getPkValue();
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (DynamicObject row : rows) {
            all.add(new ListSelectedRow(row.getPkValue()));
        }
        return all;
    }
}

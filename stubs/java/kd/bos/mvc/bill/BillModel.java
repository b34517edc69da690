// Part of the platform stand-in: the model of a bill page; it loads a stored record by pk.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.FormMeta;
import kd.bos.runner.Platform;

public class BillModel extends FormDataModel {
    private final FormMeta meta;

    public BillModel(FormView view, FormMeta meta, DynamicObject data) {
        super(view, meta, data);
        this.meta = meta;
    }

    public Object getPKValue() {
        return getDataEntity().getPkValue();
    }

    public void load(Object pk) {
        DynamicObject stored = Platform.get().store().load(meta.entity, pk);
        if (stored != null) {
            setDataEntity(stored);
        }
    }
}

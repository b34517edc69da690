// Stand-in for the platform's field metadata on a page.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {
    public void setFireUpdEvt(boolean fire) {
        put("fireupdevt", fire);
    }

    public void setField(TextField field) {
        put("field", field.getKey());
    }

    @Override
    public Control buildRuntimeControl() {
        FieldEdit edit = new FieldEdit();
        edit.setKey(getKey());
        return edit;
    }
}

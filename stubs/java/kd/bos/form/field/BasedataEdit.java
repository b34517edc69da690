// Stand-in for the platform's reference (base data) field editor and its picker.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private QFilter qFilter;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterF7SelectListeners;
    }

    @Override
    public void takeListeners(Control before) {
        super.takeListeners(before);
        if (before instanceof BasedataEdit) {
            beforeF7SelectListeners.addAll(((BasedataEdit) before).beforeF7SelectListeners);
            afterF7SelectListeners.addAll(((BasedataEdit) before).afterF7SelectListeners);
        }
    }

    /** A filter the picker always applies. */
    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    /**
     * Empty in this stub, so the display property is dropped; in the platform it sets which
     * property of the referenced record the field shows.
     */
    public void setDisplayProp(String displayProp) {
    }
}

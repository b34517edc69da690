// Stand-in for the platform's control: a key on a view; its states (text, visible, enabled ...)
// are kept by the view for the runner to show.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.Tips;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.form.FormView;

public class Control {
    protected String key;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    /** Listens to the item clicks of this toolbar (or menu). */
    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    public void setVisible(boolean visible) {
        state().put("visible", visible);
    }

    public void setEnable(String key, boolean enable, int row) {
        state().put("enabled", enable);
    }

    public void addTips(Tips tips) {
        state().put("tips", tips.getContent());
    }

    /** Takes over the listeners of the control this one replaces under the same key. */
    public void takeListeners(Control before) {
        for (ClickListener listener : before.clickListeners) {
            addClickListener(listener);
        }
        for (ItemClickListener listener : before.itemClickListeners) {
            addItemClickListener(listener);
        }
    }

    /** The state the view keeps for this control. */
    protected Map<String, Object> state() {
        return ((FormView) view).state(key);
    }
}

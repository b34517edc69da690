// Stand-in for the platform's container (panel): the controls inside it.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public void setCollapse(boolean collapse) {
        state().put("collapse", collapse);
    }

    public void setBackgroundImg(String image) {
        state().put("backgroundimg", image);
    }
}

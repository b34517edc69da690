// Stand-in for the platform's flex panel metadata: its layout and the controls inside it.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    public void setDirection(String direction) {
        put("direction", direction);
    }

    public void setWrap(Boolean wrap) {
        put("wrap", wrap);
    }

    public void setAlignItems(String align) {
        put("alignitems", align);
    }

    public void setAlignContent(String align) {
        put("aligncontent", align);
    }

    public void setJustifyContent(String justify) {
        put("justifycontent", justify);
    }

    public void setBackgroundImg(String image) {
        put("backgroundimg", image);
    }

    public void setOverflow(String overflow) {
        put("overflow", overflow);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp item : items) {
            children.add(item.createControl());
        }
        control.put("items", children);
        return control;
    }

    @Override
    public Control buildRuntimeControl() {
        Container container = new Container();
        container.setKey(getKey());
        for (ControlAp item : items) {
            container.getItems().add(item.buildRuntimeControl());
        }
        return container;
    }
}

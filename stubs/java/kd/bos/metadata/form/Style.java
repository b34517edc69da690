// Stand-in for the platform's control style: margin, padding and border.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {
    private Margin margin;
    private Padding padding;
    private Border border;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    public void setBorder(Border border) {
        this.border = border;
    }

    Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (margin != null) {
            map.put("margin", margin.sides);
        }
        if (padding != null) {
            map.put("padding", padding.sides);
        }
        if (border != null) {
            map.put("border", border.sides);
        }
        return map;
    }
}

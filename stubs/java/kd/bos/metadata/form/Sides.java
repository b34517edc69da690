// Part of the platform stand-in: the four sides of a margin, padding or border.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Sides {
    final Map<String, String> sides = new LinkedHashMap<>();

    public void setTop(String value) {
        sides.put("top", value);
    }

    public void setBottom(String value) {
        sides.put("bottom", value);
    }

    public void setLeft(String value) {
        sides.put("left", value);
    }

    public void setRight(String value) {
        sides.put("right", value);
    }
}

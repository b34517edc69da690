// Stand-in for the HR base module's custom image control: sets the picture of a custom control.
package kd.hr.hbp.common.customControl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;

public class CustomImage {
    private final CustomControl control;

    public CustomImage(CustomControl control) {
        this.control = control;
    }

    public void setPath(String path) {
        Map<String, Object> data = new HashMap<>();
        data.put("path", path);
        control.setData(data);
    }
}

// Stand-in for the platform's custom (front-end) control: the data sent to it; the runner's
// "event" command raises its events.
package kd.bos.ext.form.control;

import java.util.Map;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    public void setData(Map<String, Object> data) {
        state().put("data", data);
    }
}

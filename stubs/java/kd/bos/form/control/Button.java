// Stand-in for the platform's button.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.form.control.events.ClickListener;

public class Button extends Control {
    /** Clicks the button as the user would. */
    public void click() {
        for (ClickListener listener : new ArrayList<>(getClickListeners())) {
            listener.click(new EventObject(this));
        }
    }
}

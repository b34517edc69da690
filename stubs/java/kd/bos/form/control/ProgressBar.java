// Stand-in for the platform's progress bar; the runner's "progress" command ticks it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> progressListeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public List<ProgresssListener> getProgressListeners() {
        return progressListeners;
    }

    /**
     * This only marks the state here, while the platform's progress bar starts ticking its
     * listeners.
     */
    public void start() {
        state().put("running", true);
    }

    public void stop() {
        state().put("running", false);
    }
}

// Stand-in for the platform's page controller: registers the plug-ins' listeners again (after a
// page's controls were rebuilt).
package kd.bos.mvc.form;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class IFormController {
    private final FormView view;

    public IFormController(FormView view) {
        this.view = view;
    }

    public void registerListener() {
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.registerListener(new EventObject(view));
        }
    }
}

// Stand-in for the platform's work-table card plug-in base.
package kd.bos.portal.pluginnew;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class GridContainerPlugin extends AbstractFormPlugin {

    /** Redraws the work-table card. */
    public void refreshGridContainer() {
        getView().updateView();
    }
}

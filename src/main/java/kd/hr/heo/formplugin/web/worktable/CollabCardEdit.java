/*
 * Card plugin that, before each data bind, embeds the heo_collabworkbenchcard form in this card's
 * collabcardpanel container, and registers click handling for the collabviewlbl label.
 */
package kd.hr.heo.formplugin.web.worktable;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
* 协同合作图表卡片控件
*/
public class CollabCardEdit extends HRDataBaseEdit {

    private static final String KEY_COLLABVIEWLBL = "collabviewlbl";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{KEY_COLLABVIEWLBL});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter collabTypeParameter = new FormShowParameter();
        // InContainer with a target key renders the child form inside the panel instead of in a
        // new tab or a dialog.
        collabTypeParameter.getOpenStyle().setShowType(ShowType.InContainer);
        collabTypeParameter.getOpenStyle().setTargetKey("collabcardpanel");
        collabTypeParameter.setFormId("heo_collabworkbenchcard");
        this.getView().showForm(collabTypeParameter);
    }
}

package kd.hr.heo.business.view;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.container.FlexPanelAp;

/**
 * The work experience page of the information collection: the work experience cards of the person,
 * as the file shows them, with the links "edit" + id and "delete" + id of the page's pop-up
 * editor.
 */
public class InfoCollCareerView extends CareerExperienceView {

    /**
     * The page's content panel "flexcontext", one card a record.
     */
    public FlexPanelAp createCareerFlex(DynamicObject[] records) {
        // Null array gives an empty panel and null records are skipped. The links carry no "lbl".
        return createCollectionFlex(records);
    }
}

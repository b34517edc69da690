/*
 * Supplies the education section to AbstractInfoCollExpViewPlugin. getEntryData loads every
 * education record for an onboarding id, and getFlexContext passes those records to
 * InfoCollEducationView to build the flex panel shown.
 */
package kd.hr.heo.formplugin.web.infocollection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.heo.business.dbquery.QueryEducationData;
import kd.hr.heo.business.view.InfoCollEducationView;

public class InfoCollEducationExpViewPlugin extends AbstractInfoCollExpViewPlugin {

    @Override
    public FlexPanelAp getFlexContext(DynamicObject[] dynamicObjects){
        InfoCollEducationView infoCollectionSocialView = new InfoCollEducationView();
        return infoCollectionSocialView.createEducationFlex(dynamicObjects);
    }

    @Override
    DynamicObject[] getEntryData(Long onbrdId) {
        return QueryEducationData.getAllDataByEnrollId(onbrdId);
    }
}

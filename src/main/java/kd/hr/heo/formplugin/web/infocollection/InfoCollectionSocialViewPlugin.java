/*
 * Shows an onboarding record's social relation entries, queried by enrollment id, in a flex panel
 * built from those rows.
 */
package kd.hr.heo.formplugin.web.infocollection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.heo.business.dbquery.QuerySocialData;
import kd.hr.heo.business.view.InfoCollectionSocialView;

public class InfoCollectionSocialViewPlugin extends AbstractInfoCollExpViewPlugin {

    @Override
    public FlexPanelAp getFlexContext(DynamicObject[] dynamicObjects) {
        InfoCollectionSocialView infoCollectionSocialView = new InfoCollectionSocialView();
        return infoCollectionSocialView.createSocialFlex(dynamicObjects);
    }

    @Override
    DynamicObject[] getEntryData(Long onbrdId) {
        return QuerySocialData.getAllDataByEnrollId(onbrdId);
    }
}

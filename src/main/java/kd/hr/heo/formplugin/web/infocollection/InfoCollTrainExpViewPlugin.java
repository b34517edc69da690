/*
 * Shows a person's training experiences in a flex panel: getEntryData loads all training records
 * for an enrollment id through TrainExpServiceHelper, and getFlexContext lays them out with
 * InfoCollTrainExpView, the two hooks this plugin gives AbstractInfoCollExpViewPlugin.
 */
package kd.hr.heo.formplugin.web.infocollection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.heo.business.file.dataservice.TrainExpServiceHelper;
import kd.hr.heo.business.view.InfoCollTrainExpView;

public class InfoCollTrainExpViewPlugin extends AbstractInfoCollExpViewPlugin {

    @Override
    public FlexPanelAp getFlexContext(DynamicObject[] dynamicObjects) {
        InfoCollTrainExpView infoCollTrainExpView = new InfoCollTrainExpView();
        return infoCollTrainExpView.createTrainExpFlex(dynamicObjects);
    }

    @Override
    DynamicObject[] getEntryData(Long onbrdId) {
        return TrainExpServiceHelper.getAllDataByEnrollId(onbrdId);
    }

}

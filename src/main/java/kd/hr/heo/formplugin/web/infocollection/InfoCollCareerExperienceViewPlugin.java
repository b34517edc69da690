/*
 * Preview-page plugin for a person's work history: getEntryData loads every career record for a
 * registration id, and getFlexContext turns those records into a display panel through
 * InfoCollCareerView. The base class drives when each is called.
 */
package kd.hr.heo.formplugin.web.infocollection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.heo.business.file.dataservice.CareerExperienceServiceHelper;
import kd.hr.heo.business.view.InfoCollCareerView;

/**
 * @class： InfoCollCareerExperienceViewPlugin
 * @desc： 候聘通预览页，用于展示工作经历信息
 */
public class InfoCollCareerExperienceViewPlugin extends AbstractInfoCollExpViewPlugin {


    @Override
    public FlexPanelAp getFlexContext(DynamicObject[] dynamicObjects) {
        final InfoCollCareerView infoCollCareerView = new InfoCollCareerView();
       return infoCollCareerView.createCareerFlex(dynamicObjects);
    }

    @Override
    DynamicObject[] getEntryData(Long ofbRegistrationId) {
        return CareerExperienceServiceHelper.getAllDataByEnrollId(ofbRegistrationId);
    }

}

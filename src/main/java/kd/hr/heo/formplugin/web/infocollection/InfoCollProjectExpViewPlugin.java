/*
 * Shows a person's project experiences in a flex panel: getEntryData fetches all
 * project-experience records for an enrollment id through ProjectExperienceServiceHelper, and
 * getFlexContext lays them out with InfoCollProjectExpView, the two hooks this plugin gives
 * AbstractInfoCollExpViewPlugin.
 */
package kd.hr.heo.formplugin.web.infocollection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.heo.business.file.dataservice.ProjectExperienceServiceHelper;
import kd.hr.heo.business.view.InfoCollProjectExpView;

public class InfoCollProjectExpViewPlugin extends AbstractInfoCollExpViewPlugin {

    @Override
    public FlexPanelAp getFlexContext(DynamicObject[] dynamicObjects) {
        InfoCollProjectExpView infoCollProjectExpView = new InfoCollProjectExpView();
        return infoCollProjectExpView.createProjectFlex(dynamicObjects);
    }

    @Override
    DynamicObject[] getEntryData(Long onbrdId) {

        return ProjectExperienceServiceHelper.getAllDataByEnrollId(onbrdId);
    }

}

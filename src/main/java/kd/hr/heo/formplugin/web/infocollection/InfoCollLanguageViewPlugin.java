/*
 * Supplies the language section to AbstractInfoCollExpViewPlugin. getEntryData loads all language
 * records for an onboarding id through LanguagesServiceHelper, and getFlexContext builds the
 * displayed flex panel from them with InfoCollLanguagesView.
 */
package kd.hr.heo.formplugin.web.infocollection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.heo.business.file.dataservice.LanguagesServiceHelper;
import kd.hr.heo.business.view.InfoCollLanguagesView;

/**
 * @description：入职信息收集语言信息展示插件
 */
public class InfoCollLanguageViewPlugin extends AbstractInfoCollExpViewPlugin {


    @Override
    public FlexPanelAp getFlexContext(DynamicObject[] dynamicObjects) {
        InfoCollLanguagesView infoCollLanguagesView = new InfoCollLanguagesView();
        return infoCollLanguagesView.createLanguagesFlex(dynamicObjects);
    }

    @Override
    DynamicObject[] getEntryData(Long onbrdId) {
        return LanguagesServiceHelper.getAllDataByEnrollId(onbrdId);
    }
}

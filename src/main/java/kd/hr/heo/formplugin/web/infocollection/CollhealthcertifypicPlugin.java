/*
 * Supplies the health-certificate group of the collection form. It loads the single
 * "htd_intshpbill" record whose id equals the person id, including its passport and
 * health-certificate picture fields, and renders it through the health view's panel builder.
 */
package kd.hr.heo.formplugin.web.infocollection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.heo.business.view.InfoCollHealthView;

/**
 *健康证信息登记界面
 */
public class CollhealthcertifypicPlugin extends AbstractInfoCollExpViewPlugin {


    @Override
    FlexPanelAp getFlexContext(DynamicObject[] dynamicObjects) {
        InfoCollHealthView infoCollHealthView = new InfoCollHealthView();
        // Only the first element is used, which is the single record that getEntryData returns.
        return infoCollHealthView.createEducationFlex(dynamicObjects[0]);
    }

    @Override
    DynamicObject[] getEntryData(Long onbrdId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("htd_intshpbill");
        QFilter filter = new QFilter("id","=",onbrdId);
        QFilter[] filters = {filter};
        DynamicObject dyObj = serviceHelper.queryOne("id,passportvisa,passportfirst,passportendor,healthcertifypic",
                filters);
        // When no record is found it returns null, which the base class treats as no data and
        // answers with the empty view.
        if(ObjectUtils.isEmpty(dyObj)){
            return null;
        }
        DynamicObject[] result=new DynamicObject[1];
        result[0]=dyObj;
        return result;
    }
}

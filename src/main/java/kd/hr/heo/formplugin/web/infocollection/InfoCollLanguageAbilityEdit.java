package kd.hr.heo.formplugin.web.infocollection;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;

/**
 * @description：入职信息收集语言能力信息编辑页
 */
public class InfoCollLanguageAbilityEdit extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 进入编辑态时，需要将父页面的基础数据回显到编辑区
        InfoCollectionUtils.setEditData(getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Picking an overall familiarity sets listen, speak, read and write to the same level,
        // replacing any separate values. Clearing the familiarity leaves the four levels as they are.
        if ("familiarity".equals(e.getProperty().getName())) {
            DynamicObject familiarity = (DynamicObject) this.getView().getModel().getValue("familiarity");
            if (familiarity == null) {
                return;
            }
            getModel().setValue("listen", familiarity.getString("id"));
            getModel().setValue("speak", familiarity.getString("id"));
            getModel().setValue("read", familiarity.getString("id"));
            getModel().setValue("write", familiarity.getString("id"));
        }
    }
}

/*
 * Edit form for one language record: before binding it either presets the person from the enrollid
 * parameter or, given an id parameter, loads that saved record into the bill model. Choosing a
 * familiarity value copies it into the listen, speak, read and write fields.
 */
package kd.hr.heo.formplugin.web.file;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.mvc.bill.BillModel;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @desc :编辑语种插件
 */
public class LanguageAbilityEdit extends HRDataBaseEdit {
    private static final String FIELD_LISTEN = "listen";
    private static final String FIELD_SPEAK = "speak";
    private static final String FIELD_READ = "read";
    private static final String FIELD_WRITE = "write";
    private static final String FIELD_FAMILIARITY = "familiarity";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        BaseShowParameter showParameter = (BaseShowParameter) getView().getFormShowParameter();
        String carrerId = (String) showParameter.getCustomParam("id");
        String enrollId = (String) showParameter.getCustomParam("enrollid");
        // Both parameters are read as strings, and each branch runs only when its parameter was
        // passed; a non-numeric id makes Long.valueOf throw.
        if (enrollId != null) {
            getModel().setValue("person", enrollId);
        }
        if(carrerId != null){
            BillModel model = (BillModel) getView().getService(IDataModel.class);
            model.load(Long.valueOf(carrerId));
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        //联动熟悉程度
        if (StringUtils.equals(name, FIELD_FAMILIARITY)) {
            IDataModel model = this.getView().getModel();
            // The value is read back from the model, not taken from the event, and one setValue is
            // made per skill field; changes to those four fields are not handled here, so nothing
            // chains back to familiarity.
            Object value = model.getValue(FIELD_FAMILIARITY);
            model.setValue(FIELD_LISTEN, value);
            model.setValue(FIELD_SPEAK, value);
            model.setValue(FIELD_READ, value);
            model.setValue(FIELD_WRITE, value);
        }
    }
}

/*
 * Edit-form plugin for one social-experience record. For a new record, beforeBindData sets the
 * person from enrollid. When an id parameter is given, it loads that record and shows empnumber
 * only if the stored isworkingroup flag is set. propertyChanged keeps that visibility in step when
 * the flag changes, and a successful operation closes the page.
 */
package kd.hr.heo.formplugin.web.file;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.mvc.bill.BillModel;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.dbquery.QuerySocialData;

/**
 * description: 社会经历编辑表单插件
 */
public class SocialUpdateEdit extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        //如果是更改，则获取id
        String carrerId = (String) showParameter.getCustomParam("id");
        //如果是新增，则获取人员enrollId
        String enrollId = (String) showParameter.getCustomParam("enrollid");
        // empnumber starts hidden, so on a new record it appears only after isworkingroup is set.
        this.getView().setVisible(Boolean.FALSE, "empnumber");
        if (enrollId != null) {
            this.getModel().setValue("person", enrollId);
        }

        if (carrerId != null) {
            //更新模式，初始化数据，获取数据对象，初始化时启动联动逻辑
            BillModel model = (BillModel) this.getView().getService(IDataModel.class);
            // The flag is read from the stored record before model.load, so visibility follows the
            // saved data rather than the model.
            DynamicObject social = QuerySocialData.getDataById(Long.parseLong(carrerId));
            boolean isworkingroup = social.getBoolean("isworkingroup");
            if (isworkingroup) {
                this.getView().setVisible(Boolean.TRUE, "empnumber");
                this.getView().setEnable(Boolean.TRUE, "empnumber");
            } else {
                this.getView().setVisible(Boolean.FALSE, "empnumber");
            }
            // The id string must be numeric, as Long.parseLong above already requires.
            model.load(Long.valueOf(carrerId));
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("isworkingroup".equals(e.getProperty().getName())) {
            // Setting the flag true shows and enables empnumber, while setting it false only hides
            // the field and leaves its enabled state and value as they were.
            boolean isworkexp = (Boolean) this.getView().getModel().getValue("isworkingroup");
            if (isworkexp) {
                this.getView().setVisible(Boolean.TRUE, "empnumber");
                this.getView().setEnable(Boolean.TRUE, "empnumber");
            } else {
                this.getView().setVisible(Boolean.FALSE, "empnumber");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        //操作成功后关闭页面
        if (e.getOperationResult().isSuccess()) {
            this.getView().close();
        }
    }
}

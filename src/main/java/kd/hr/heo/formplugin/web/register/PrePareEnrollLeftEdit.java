/*
 * Edit-form logic for the basic personal-information card of an enrollment bill. New data gets a
 * default labor relation type. Before each bind, HR job control is applied and the tracking person
 * is set to the current user. After binding, the "heo_enrollsteps" form is shown inside this page,
 * the right panel is hidden for new bills, probation fields are shown or hidden and made required
 * or optional, and the data-changed flag is adjusted.
 */
package kd.hr.heo.formplugin.web.register;

import java.io.IOException;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 登记单左侧卡片：个人基本信息编辑页 FormPlugin
 *
 * */
public class PrePareEnrollLeftEdit extends HRDataBaseEdit {

    private static final Log logger = LogFactory.getLog(PrePareEnrollLeftEdit.class);

    /**
     * This is the callback id that confirmCallBack compares with the id of the closed message box.
     */
    private static final String SAMEIDQUIT = "sameidquit";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置劳动关系类型默认值
        String page = "hbss_laborreltype";
        HRBaseServiceHelper helper = new HRBaseServiceHelper(page);
        // The default is the "hbss_laborreltype" record numbered "101010_S". Only its id is read,
        // and when no such record exists the field is left as created.
        QFilter filter = new QFilter("number", "=","101010_S");
        DynamicObject employeementTypeDy = helper.queryOne("id", new QFilter[]{filter});
        if (employeementTypeDy != null){
            this.getModel().setValue("alaborreltype", employeementTypeDy.getLong("id"));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 设置HR职位
        PrepareBillCommon prepareBillCommon = new PrepareBillCommon();
        prepareBillCommon.jobController(this.getView());
        // 设置跟踪人
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("name,picturefield");
        // This runs before every bind, so each time data is bound the tracking person is set to
        // the current user's id, replacing any earlier value.
        this.getModel().setValue("trackingperson", currentUser.get("id"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String personId ="";

        // 足迹信息
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The steps form opens inside this page's "flexpanelfootprint" container instead of as a
        // separate window, and it opens in view status.
        formShowParameter.getOpenStyle().setTargetKey("flexpanelfootprint");
        try {
            formShowParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(personId));
        } catch (IOException e1) {
            logger.error(e1.getMessage());
        }
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setFormId("heo_enrollsteps");
        this.getView().showForm(formShowParameter);

        // 如果是修改页，情况模型已发生修改标识,避免触发保存时RTE根据模型数据变更标识，对于修改时也导致保存存在不一致问题触发
        boolean isDataChanged = this.getModel().getDataChanged();
        // 设置右侧各面板显示情况
        this.setRightPanelVisibility();
        // 设置修改时的试用期/待转正信息是否必填
        setRegularField();
        /**还原因【设置模型中值】导致数据修改的标识*/
        if (isDataChanged){
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 设置【试用期】/【待转正】的是否必填
     */
    private void setRegularField() {
        // Any value other than "0" counts as having a probation period, and then the three
        // probation fields are shown and required; with "0" they are hidden and not required.
        String status = this.getModel().getValue("hasprobationperiod").toString();
        boolean hasproba = !HRStringUtils.equals(status,"0");
        this.getView().setVisible(hasproba, new String[]{"probationtime", "perprobationtime","regulardata"});
        FieldEdit regularDataField = (FieldEdit)this.getControl("regulardata");
        regularDataField.setMustInput(hasproba);
        FieldEdit probationTimeField = (FieldEdit)this.getControl("probationtime");
        probationTimeField.setMustInput(hasproba);
        FieldEdit perprobationTimeField = (FieldEdit)this.getControl("perprobationtime");
        perprobationTimeField.setMustInput(hasproba);
    }

    /**
     * 设置新增态页面隐藏右侧面板RightPanelAp
     */
    private void setRightPanelVisibility() {
        BillShowParameter param = (BillShowParameter)this.getView().getFormShowParameter();
        // Only the add-new status hides "rightpanelap"; in other statuses its visibility is left
        // unchanged.
        if (param.getStatus().equals(OperationStatus.ADDNEW)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"rightpanelap"});
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if(HRStringUtils.equals(callBackId,SAMEIDQUIT)){
            if( messageBoxClosedEvent.getResult() != MessageBoxResult.OK && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {

            }
        }

    }
}

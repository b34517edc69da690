/*
 * Form plugin for a person's phone, email, postcode and three addresses; it fills the model once
 * when new data is created and lets each address be edited in a modal child form. Each address is
 * held as a division value (live, home, commu) plus a detail text (liveaddress, homeaddress,
 * commuaddress). A display field (liveshow, homeshow, commushow) joins the division's full name
 * and the detail with an underscore. Clicking a display field opens its edit form with the current
 * pair, and the close callback, keyed by that same display key, writes the returned pair back and
 * rebuilds the display text. Clearing a display field clears its pair.
 */
package kd.hr.heo.formplugin.web.file;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.dbquery.QueryContactData;
import kd.hr.heo.business.other.dataservice.AdminDivisionHelper;

/**
 * @Description 个人档案 - 手机号、邮箱、邮编、实际住址、户籍住址、联系地址
 */
public class ContactMsgPlugin extends HRDynamicFormBasePlugin {

    /** 编辑页 */
    private static final String BTN_SAVE = "btnsave";//保存
    private static final String BTN_CLOSE = "btnclose";//关闭
    /** 详情页 */
    private static final String LIVE_SHOW = "liveshow";//实际住址
    /**
     * Form opened modally when liveshow is clicked; the LIVE_SHOW key travels with it as the
     * callback action id, and the home and commu pages below follow the same pattern.
     */
    private static final String PAGE_LIVE_EDIT ="heo_liveaddress_edit";//转向页
    private static final String HOME_SHOW = "homeshow";//户籍住址
    private static final String PAGE_HOME_EDIT ="heo_homeaddress_edit";//转向页
    private static final String COMMU_SHOW = "commushow";//联系地址
    private static final String PAGE_COMMU_EDIT ="heo_commuaddress_edit";//转向页


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The three display fields are click targets so click() can open their address editors;
        // save and close are registered here as well, though afterBindData hides them.
        this.addClickListeners(BTN_SAVE, BTN_CLOSE, LIVE_SHOW, HOME_SHOW, COMMU_SHOW);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model is filled from the stored record of the person passed in the form's custom
        // params, and only when new data is created.
        setPersonInfo();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Save and close stay hidden on this form once data is bound.
        this.getView().setVisible(Boolean.FALSE, new String[]{BTN_SAVE, BTN_CLOSE});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Emptying a display field also empties the division value and detail text behind it, so a
        // cleared display does not keep an address in the model; a non-empty change leaves the
        // pair as it was.
        switch (propertyName){
            case LIVE_SHOW:
                if (HRObjectUtils.isEmpty(this.getModel().getValue(LIVE_SHOW))) {
                    this.getModel().setValue("live", null);
                    this.getModel().setValue("liveaddress", null);
                }
                break;
            case HOME_SHOW:
                if (HRObjectUtils.isEmpty(this.getModel().getValue(HOME_SHOW))) {
                    this.getModel().setValue("home", null);
                    this.getModel().setValue("homeaddress", null);
                }
                break;
            case COMMU_SHOW:
                if (HRObjectUtils.isEmpty(this.getModel().getValue(COMMU_SHOW))) {
                    this.getModel().setValue("commu", null);
                    this.getModel().setValue("commuaddress", null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Each display field opens its own edit page, passing the current division and detail, and
        // uses the display key as the action id that closedCallBack switches on.
        switch (key){
            case LIVE_SHOW:
                showAddressForm(PAGE_LIVE_EDIT,LIVE_SHOW,this.getModel().getValue("live"),this.getModel().getValue("liveaddress"));
                break;
            case HOME_SHOW:
                showAddressForm(PAGE_HOME_EDIT,HOME_SHOW,this.getModel().getValue("home"),this.getModel().getValue("homeaddress"));
                break;
            case COMMU_SHOW:
                showAddressForm(PAGE_COMMU_EDIT,COMMU_SHOW,this.getModel().getValue("commu"),this.getModel().getValue("commuaddress"));
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // The child form returns a map with "address" (division) and "lgaddress" (detail); a null
        // return leaves the model unchanged in every branch.
        HashMap<String, Object> returnData = (HashMap<String, Object>) e.getReturnData();
        switch (actionId){
            case LIVE_SHOW:
                if(returnData != null) {
                    String live = (String) returnData.get("address");
                    String liveAddress = (String) returnData.get("lgaddress");
                    this.getModel().setValue("live", live);
                    this.getModel().setValue("liveaddress", liveAddress);
                    // Display text is the division's full name, an underscore, then the detail:
                    // for full name "A" and detail "B" it becomes "A_B".
                    this.getModel().setValue("liveshow", AdminDivisionHelper.getFullName(live) +"_"+liveAddress);
                }
                break;
            case HOME_SHOW:
                if(returnData != null) {
                    String home = (String) returnData.get("address");
                    String homeAddress = (String) returnData.get("lgaddress");
                    this.getModel().setValue("home", home);
                    this.getModel().setValue("homeaddress", homeAddress);
                    this.getModel().setValue("homeshow", AdminDivisionHelper.getFullName(home) +"_"+ homeAddress);
                }
                break;
            case COMMU_SHOW:
                if(returnData != null) {
                    String commu = (String) returnData.get("address");
                    String commuAddress = (String) returnData.get("lgaddress");
                    this.getModel().setValue("commu", commu);
                    this.getModel().setValue("commuaddress", commuAddress);
                    this.getModel().setValue("commushow", AdminDivisionHelper.getFullName(commu) +"_"+ commuAddress);
                }
                break;
            default:
                break;
        }
    }

    private void setPersonInfo(){
        // The person id comes from the "person" custom param; if no record is found for it,
        // nothing is set and the model stays as created.
        Long personId = HRJSONUtils
                .getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
        DynamicObject socialDy = QueryContactData.queryPerMsgInfo(personId);
        IDataModel model = this.getView().getModel();
        if (!HRObjectUtils.isEmpty(socialDy)) {
            model.setValue("person", personId);
            model.setValue("phone", socialDy.get("phone"));
            model.setValue("otherphone", socialDy.get("otherphone"));
            model.setValue("peremail", socialDy.get("peremail"));
            model.setValue("workphone", socialDy.get("workphone"));
            model.setValue("postcode", socialDy.get("postcode"));
            model.setValue("live", socialDy.get("live"));
            model.setValue("liveaddress", socialDy.get("liveaddress"));
            model.setValue("home", socialDy.get("home"));
            model.setValue("homeaddress", socialDy.get("homeaddress"));
            model.setValue("telephone", socialDy.get("telephone"));
            model.setValue("commu", socialDy.get("commu"));
            model.setValue("commuaddress", socialDy.get("commuaddress"));
            model.setValue("fax", socialDy.get("fax"));
            model.setValue("description", socialDy.get("description"));
            model.setValue("telephone", socialDy.get("telephone"));
            // The detail field reads back as a localized value, so the display is built from its
            // current-locale text.
            OrmLocaleValue liveAddress = (OrmLocaleValue) model.getValue("liveaddress");
            String liveShow = AdminDivisionHelper.getFullName(socialDy.getString("live")) + "_" + liveAddress.getLocaleValue();
            // An empty detail gives an empty display even when a division is set, because only the
            // detail text is checked.
            model.setValue(LIVE_SHOW, HRStringUtils.isEmpty(liveAddress.getLocaleValue()) ? "" : liveShow);

            OrmLocaleValue homeAddress = (OrmLocaleValue) model.getValue("homeaddress");
            String homeShow = AdminDivisionHelper.getFullName(socialDy.getString("home")) + "_" + homeAddress.getLocaleValue();
            model.setValue(HOME_SHOW, HRStringUtils.isEmpty(homeAddress.getLocaleValue()) ? "" : homeShow);

            OrmLocaleValue commuAddress = (OrmLocaleValue) model.getValue("commuaddress");
            String commuShow = AdminDivisionHelper.getFullName(socialDy.getString("commu")) + "_" + commuAddress.getLocaleValue();
            model.setValue(COMMU_SHOW, HRStringUtils.isEmpty(commuAddress.getLocaleValue()) ? "" : commuShow);
        }
    }

    private void showAddressForm(String formId,String closeBackKey,Object address,Object lgaddress){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        // The callback key becomes the action id seen in closedCallBack, which ties the returned
        // data to the right address.
        showParameter.setCloseCallBack(new CloseCallBack(this,closeBackKey));
        // Modal display keeps this form waiting until the child closes and the callback fires.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("address",address);
        showParameter.setCustomParam("lgaddress",lgaddress);
        this.getView().showForm(showParameter);
    }
}

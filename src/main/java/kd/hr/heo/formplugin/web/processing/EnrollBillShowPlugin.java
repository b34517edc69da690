/*
 * Builds an enrollment summary page for one enrollment record. The record's id is read, each time
 * it is needed, from the "enrollid" custom parameter of this form's show parameter, and it must be
 * a numeric string. Before data binding, one of three card subpages is embedded into the
 * "cardpanel" container: registration-check results first, then the invite-sent card, otherwise
 * the not-enrolled card. The "editmap" toolbar item opens the enrollment bill for the same id in a
 * new tab, and closing that tab refreshes this view.
 */
package kd.hr.heo.formplugin.web.processing;

import java.io.IOException;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.heo.business.factory.PreEntryValidateFactory;
import kd.hr.heo.business.register.dataservice.PrepareEnrollServiceHelper;
import kd.hr.heo.business.validate.service.IPreEntryValidateService;
import kd.hr.heo.common.checkenum.SegmentEnum;
import kd.hr.heo.common.exception.HEOValidateException;

public class EnrollBillShowPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(EnrollBillShowPlugin.class);
    /*
     * 按钮
     */
    public static final String TOOLBAR = "toolbarap";
    /**
     * Toolbar item key matched in itemClick; the constant's spelling differs from its value, but
     * only the value "editmap" is compared.
     */
    public static final String EDITMPA = "editmap";
    /*
    * 分录
    * */
    public static final String FOOTTAB = "foottab";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs on every bind, so the card is chosen from the record's current state each time data
        // is bound.
        showCard();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only items of the "toolbarap" toolbar are registered, so itemClick sees just their keys.
        this.addItemClickListeners(TOOLBAR);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String clkKey = evt.getItemKey();
        // Only "editmap" is handled; any other toolbar key falls through with no action.
        switch(clkKey){
            case EDITMPA:
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                // 获取入职登记参数
                String enrollId = (String)formShowParameter.getCustomParam("enrollid");
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setFormId("heo_onbrdbill");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The bill is opened on the same primary key this page displays, passed as the raw
                // id string.
                showParameter.setPkId(enrollId);
                // A null action id still routes the close to closedCallBack below, which refreshes
                // this view.
                showParameter.setCloseCallBack(new CloseCallBack(this , null));
                this.getView().showForm(showParameter);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        this.getView().updateView();
    }

    // 公共信息
    private void showBaseInfo(){
        // 获取入职登记参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String enrollId = (String)formShowParameter.getCustomParam("enrollid");
        // Long.parseLong throws NumberFormatException if the parameter is absent or not numeric.
        long enrollFid = Long.parseLong(enrollId);
        // 获取入职登记数据
        DynamicObject object = PrepareEnrollServiceHelper.getDataById(enrollFid);
        // Each label is looked up by its control key, and one variable is reused for every field.
        Label label = (Label)this.getControl("enrollpersonlbl");
        // 应聘人
        label.setText(object.getString("name"));
        // 登记状态
        label = (Label)this.getControl("enrollstatuslbl");
        String enrollStatus =  object.getString("enrollstatus");
        // Codes -1, 1 and 2 map to localized names and any other code gives null label text; a
        // null status makes the switch throw NullPointerException.
        String enrollStatusVale = converttoEnrollStatus(enrollStatus);
        label.setText(enrollStatusVale);
        // 性别
        label = (Label)this.getControl("genderlbl");
        String gender =  object.getString("gender");
        label.setText(getGender(gender));
        // 部门
        label = (Label)this.getControl("enrolldepartmentlbl");
        // The dotted path reads the name of the referenced admin organisation, not its id.
        label.setText(object.getString("aadminorg.name"));
        // 职务
        label = (Label)this.getControl("enrolljoblbl");
        label.setText(object.getString("ajob"));
        // 岗位
        label = (Label)this.getControl("enrollpositionlbl");
        label.setText(object.getString("aposition"));
        // 邮箱
        label = (Label)this.getControl("emaillbl");
        label.setText(object.getString("email"));
        // 手机
        label = (Label)this.getControl("mobilelbl");
        label.setText(object.getString("mobile"));
        // 预计入职时间
        label = (Label)this.getControl("enrolldatelbl");
        Date enrollDate = object.getDate("effectdate");
        // A missing effective date shows as an empty label instead of being passed to the
        // formatter.
        String enrollDateStr = null == enrollDate ? "" : HRDateTimeUtils.formatDate(enrollDate, null);
        label.setText(enrollDateStr);
        // 录入方式 enrollcategorylbl
        label = (Label)this.getControl("enrollcategorylbl");
        // Shows the name of the referenced onboarding type.
        label.setText(object.getString("onbrdtype.name"));

    }

    //用户流程
    private void showSteps() {
        // 获取入职登记参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String enrollId = (String)formShowParameter.getCustomParam("enrollid");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(FOOTTAB);
        showParameter.setFormId("heo_enrollsteps");
        try {
            // The id is serialized to JSON as a single string; if serialization fails, the error
            // is logged and the steps page still opens without selectedRowIds.
            showParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(enrollId));
        } catch (IOException e) {
            logger.error(e);
        }
        // Closing the embedded steps page also triggers closedCallBack and refreshes this view.
        showParameter.setCloseCallBack(new CloseCallBack(this , null));
        this.getView().showForm(showParameter);
    }

    // 动态加载卡片
    private void showCard() {
        // 获取入职登记参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String enrollId = (String)formShowParameter.getCustomParam("enrollid");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("cardpanel");
        // The page id depends on the record's state; see chooseCard for the order of checks.
        String pageId = this.chooseCard();
        showParameter.setFormId(pageId);
        // Forwards the same enrollment id so the embedded card can read the parameter under the
        // same key.
        showParameter.setCustomParam("enrollid",enrollId);
        this.getView().showForm(showParameter);
    }

    // 按登记数据的状态选择要显示的卡片页面
    private String chooseCard() {
        boolean isSaved;
        try {
            // A validation exception from the check-list service is logged and treated as "not
            // saved", so selection falls through to the invite check.
            isSaved = this.isSaveData();
        } catch (HEOValidateException e) {
            isSaved = false;
            logger.error(e);
        }
        // The saved check wins: a record with any registration check entries shows
        // "heo_prevalidateinfo" even if an invite was already sent.
        if(isSaved){
            return "heo_prevalidateinfo";
        }
        if(this.isSend()){
            return "heo_prepareenrolling";
        }
        // Reached when there are no check entries and the invite state is still pending or the
        // record is missing.
        return "heo_notenroll";
    }

    private boolean isSaveData() throws HEOValidateException {
        // 获取入职登记参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String enrollId = (String)formShowParameter.getCustomParam("enrollid");
        long enrollFid = Long.parseLong(enrollId);
        // 获取入职登记数据
        DynamicObject dy = PrepareEnrollServiceHelper.getDataById(enrollFid,"org,onbrdtype,id");
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("org",dy.getString("org.id"));
        param.put("typeId",dy.getString("onbrdtype.id"));
        // Restricts the check list to the registration segment for this record's org and
        // onboarding type.
        param.put("segment", SegmentEnum.REGISTER.getName());
        param.put("personId",dy.getString("id"));
        // 预入职准备配置
        IPreEntryValidateService validateService = PreEntryValidateFactory.getPreEntryValidateService();
        List<Map<String,Object>> countList = validateService.getRegisterCheckList(param);
        // True when at least one entry comes back; an empty list, for example 0 entries, means
        // false.
        return countList.size() == 0 ? false :true;
    }

    private boolean isSend() {
        // 获取入职登记参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String enrollId = (String)formShowParameter.getCustomParam("enrollid");
        long enrollFid = Long.parseLong(enrollId);
        // 获取入职登记数据
        DynamicObject dy = PrepareEnrollServiceHelper.getDataById(enrollFid);
        // A record that cannot be loaded counts as not sent.
        if(null == dy) {
            return false;
        }
        // The record's status name is compared with the localized pending-invitation text; any
        // other name, including null, counts as sent.
        if(ResManager.loadKDString("待邀约","EnrollBillShowPlugin_0","hr-heo-formplugin").equals(dy.getString("preenrollstatus.statusname"))){
            return false;
        }
        return true;
    }


    private String converttoEnrollStatus(String enrollStatus) {

        // Maps status codes to display text: -1 is terminated, 1 is pending entry and 2 is already
        // enrolled.
        switch (enrollStatus) {
            case "-1":
                return ResManager.loadKDString("终止入职","EnrollBillShowPlugin_1","hr-heo-formplugin");
            case "1":
                return ResManager.loadKDString("待入职","EnrollBillShowPlugin_2","hr-heo-formplugin");
            case "2":
                return ResManager.loadKDString("已入职","EnrollBillShowPlugin_3","hr-heo-formplugin");
            default:
                return null;
        }
    }

    private String getGender(String gender) {

        // Gender codes 1 and 2 map to male and female; any other code gives an empty string, and a
        // null code throws NullPointerException.
        switch (gender) {
            case "1":
                return ResManager.loadKDString("男","EnrollBillShowPlugin_4","hr-heo-formplugin");
            case "2":
                return ResManager.loadKDString("女","EnrollBillShowPlugin_5","hr-heo-formplugin");
            default:
                return "";
        }
    }

}

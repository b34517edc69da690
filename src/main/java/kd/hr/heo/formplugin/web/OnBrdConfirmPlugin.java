/*
 * Confirms an onboarding when the save button is clicked, taking the person id that the opening
 * form passed. Inside one transaction it marks the onboarding record confirmed, records a
 * footprint, syncs the record to the employee file, and then either makes file and contract
 * effective or only updates the contract. A failure at any step shows a fail page with its
 * message, marks the transaction for rollback and stops. On success a result page opens, and
 * closing it refreshes the parent view and closes this form.
 */
package kd.hr.heo.formplugin.web;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.basedata.FootPrintRecodeServiceHelper;
import kd.hr.heo.business.file.dataservice.LaborContractServiceHelper;
import kd.hr.heo.business.file.dataservice.PersonFileSyncServiceHelper;

/**
 * 入职确认的插件
 */
public class OnBrdConfirmPlugin extends HRDynamicFormBasePlugin {

    private static final Log logger = LogFactory.getLog(OnBrdConfirmPlugin.class);

    private static final String SAVE = "save";

    private static final String PARAM_MSGTEXT = "msgtext";

    private static final String LBL_MSGTEXT = "lblmsgtext";

    private static final String HEO_ONBRDSUCCESS = "heo_onbrdsuccess";

    private static final String HEO_ONBRDFAIL = "heo_onbrdfail";

    /**
     * Action id given to the result page's close callback, so closedCallBack can recognise that
     * page closing.
     */
    private static final String ACTIONID_CLOSE = "closeActionId";

    /**
     * 自定义参数,提示信息
     */
    private static final String CUSTOM_PARAM = "tips";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(SAVE);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Prompt text comes from the opening form as custom parameter msgtext.
        String msgText = (String)this.getView()
            .getFormShowParameter().getCustomParam(PARAM_MSGTEXT);
        // 获取提示消息并展示
        Label lblMsgText = this.getView().getControl(LBL_MSGTEXT);
        lblMsgText.setText(msgText);
    }

    /**
     * 点击确认的时候,执行修改预入职状态,同步档案数据到档案模块
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if (HRStringUtils.equals(key, SAVE)) {
            String pId = (String)this.getView().getFormShowParameter().getCustomParam("person");
            // Parsed before the transaction opens, so a missing or non-numeric id fails here,
            // outside the catch blocks below.
            Long preEnrollPersonId = Long.parseLong(pId);
            boolean isDirectEffect = false;

            // The resource block closes the handle when click returns, which ends the transaction;
            // each failing step returns early after marking rollback so later steps never run.
            try(TXHandle txHandle = TX.required()) {
                // 1、修改预入职数据的入职状态
                try {
                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("heo_onbrdprocedures");

                    QFilter idFilter = new QFilter("id", "=", preEnrollPersonId);
                    QFilter[] filters = new QFilter[]{idFilter};
                    String select = "id,enrollstatus,preenrollstatus,isoverdue,effectdate,modifier,modifytime";
                    DynamicObject enrollObj = serviceHelper.queryOne(select, filters);
                    // Tomorrow at midnight: a click at 15:30 yields 00:00:00 of the next day, so
                    // the comparison below works on whole days.
                    Calendar calendar = Calendar.getInstance();
                    // 明天零点
                    calendar.add(Calendar.DATE, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    Date nowTime = calendar.getTime();
                    Date effectDate = enrollObj.getDate("effectdate");
                    // A dateDiff of zero or more sets status -2; any other result sets status 2
                    // and flags direct effect, which picks the sync branch in step 2.
                    if (HRDateTimeUtils.dateDiff(nowTime, effectDate) >= 0) {
                        enrollObj.set("enrollstatus", "-2");
                    } else {
                        enrollObj.set("enrollstatus", "2");
                        isDirectEffect = true;
                    }
                    // Status 1080 is also the value passed to the footprint record just below.
                    enrollObj.set("preenrollstatus", "1080");//预入职状态
                    enrollObj.set("isoverdue", "0");//重置逾期状态
                    enrollObj.set("modifier", RequestContext.get().getUserId());//修改人
                    enrollObj.set("modifytime", new Date());//修改时间
                    serviceHelper.updateOne(enrollObj);
                    logger.info("===============修改预入职状态完成==============");
                    // 记录足迹
                    FootPrintRecodeServiceHelper.saveBPRecord(enrollObj, "1080", "2");
                    logger.info("===============记录足迹完成==============");
                } catch (Exception ex) {
                    showOnBrdPage(HEO_ONBRDFAIL,
                        ResManager.loadKDString("预入职状态修改出错！\n","OnBrdConfirmPlugin_0","hr-heo-formplugin",new Object[0]) + ex.getMessage());
                    logger.error("预入职状态修改出错！", ex);
                    // Only marks the shared handle; the rollback itself takes effect when the
                    // resource block closes on return.
                    txHandle.markRollback();
                    logger.info("修改预入职状态事务操作已回滚");
                    return;
                }
                // 2、同步预入职档案到员工档案
                try {
                    // The file sync always runs; only the contract handling after it depends on
                    // the status chosen in step 1.
                    PersonFileSyncServiceHelper.saveOrUpdatePreenrollToPersonFile(preEnrollPersonId);
                    // 直接生效时生效档案和合同，否则更新合同信息
                    if (isDirectEffect){
                        // Called before effectContract, so the file is made effective before its
                        // contract.
                        PersonFileSyncServiceHelper.effectFilePlayBeauty(preEnrollPersonId);
                        logger.info("合同生效开始");
                        LaborContractServiceHelper.effectContract(preEnrollPersonId);
                        logger.info("合同生效结束");
                    }else{
                        logger.info("===============开始更新合同中的信息==============");
                        // When not effective directly, the contract is updated with
                        // newContractBill instead.
                        LaborContractServiceHelper.newContractBill(preEnrollPersonId);
                        logger.info("===============完成更新合同中的信息==============");
                    }
                    logger.info("===============预入职档案同步完成==============");

                } catch (Exception ex) {
                    showOnBrdPage(HEO_ONBRDFAIL,
                        ResManager.loadKDString("预入职档案同步到员工档案出错！\n","OnBrdConfirmPlugin_1","hr-heo-formplugin",new Object[0]) + ex.getMessage());
                    logger.error("预入职档案同步到员工档案出错！", ex);
                    txHandle.markRollback();
                    logger.info("预入职档案同步事务操作已回滚");
                    return;
                }

                // Showing the success page is also guarded, and an error here rolls back both
                // earlier steps even though they finished.
                try {

                    showOnBrdPage(HEO_ONBRDSUCCESS,null);
                } catch (Exception ex) {
                    showOnBrdPage(HEO_ONBRDFAIL,
                        ResManager.loadKDString("TSP注销入职账号出错！\n","OnBrdConfirmPlugin_2","hr-heo-formplugin",new Object[0]) + ex.getMessage());
                    logger.error("TSP注销入职账号出错！", ex);
                    // 回退所有事务：修改预入职状态事务、同步预入职档案事务
                    txHandle.markRollback();
                    logger.info("TSP注销入职账号事务操作已回滚");
                }
            }
        }
    }

    /**
     * 打开入职结果提示信息页面
     */
    private void showOnBrdPage(String formId, String customPara) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParam(CUSTOM_PARAM, customPara);
        // Each result page closes back into this plugin with the same action id, so success and
        // fail pages both lead to the same refresh and close.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, ACTIONID_CLOSE));
        // 展示信息页面
        this.getView().showForm(formShowParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Other close callbacks reaching this form are left to the base class.
        if (ACTIONID_CLOSE.equals(actionId)) {
            // 刷新父页面
            this.getView().getParentView().updateView();
            // 关闭当前页面
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }
    }

}

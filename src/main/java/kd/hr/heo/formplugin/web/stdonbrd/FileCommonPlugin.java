/*
 * Drives an onboarding page built from embedded card panels for credentials, education, work
 * experience and bank cards, plus a modal editor for the living address. Toolbar clicks switch a
 * card between its read-only view page and an editor page shown inside a named panel. The editor's
 * page id is stored in the page cache under a fixed key, and the save handlers later use that key
 * to find the child view, run an operation on it and either send its errors back or re-embed the
 * view page. Saving a credential also copies its type and number into this form's model and, when
 * the onboarding bill already exists, into the stored bill. All cards are redrawn after binding
 * and after successful edit, submit, unsubmit, submiteffect and discard operations. When the page
 * closes and no onboarding bill exists for the id, every related record is deleted in one
 * transaction.
 */
package kd.hr.heo.formplugin.web.stdonbrd;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.basedata.InternShipBillHelper;
import kd.hr.heo.business.dbquery.QueryContactData;
import kd.hr.heo.business.dbquery.QueryEducationData;
import kd.hr.heo.business.dbquery.QueryPercreData;
import kd.hr.heo.business.dbquery.QueryPerregionData;
import kd.hr.heo.business.dbquery.QueryPersonData;
import kd.hr.heo.business.dbquery.QueryTutorData;
import kd.hr.heo.business.file.dataservice.BankInfoServiceHelper;
import kd.hr.heo.business.file.dataservice.CareerExperienceServiceHelper;
import kd.hr.heo.business.other.dataservice.AdminDivisionHelper;
import kd.hr.heo.business.stdonbrd.StdOnbrdServiceHelper;

/**
 * 入职大表页面卡片控制类
 */
public class FileCommonPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(FileCommonPlugin.class);

    /**
     * One helper per plugin instance resolves the onboarding id from the view and renders or hides
     * the embedded card pages.
     */
    private StdOnbrdCommon stdOnbrdCommon = new StdOnbrdCommon();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These toolbars deliver their button keys to itemClick, while the address field
        // "liveshow" is a plain control click handled in click.
        this.addItemClickListeners("percrebarap", "eduexpbarap", "inquiretoolbarap", "contactbarap", "banktoolbar");
        this.addClickListeners("liveshow");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The page opens in view mode, so the save and cancel buttons of every card start hidden;
        // the modify, add and edit handlers reveal them.
        getView().setVisible(Boolean.FALSE, "btnpercresave", "btnpercreclose", "btnedusave", "btneduclose",
                "bar_canwork", "bar_savework","bar_cancerbank","bar_savebank");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The show-parameter status is cached as a string under "pagestatus", and updateAllView
        // refreshes it the same way after status changes.
        getPageCache().put("pagestatus", this.getView().getFormShowParameter().getStatus().toString());
        Long onbrdId = stdOnbrdCommon.getOnbrdId(this.getView());
        // Setting "id" marks the model as changed, so the earlier flag is read first and restored,
        // which keeps a freshly bound page from looking edited.
        boolean isChanged = this.getView().getModel().getDataChanged();
        getModel().setValue("id",onbrdId);
        if (!isChanged) {
            this.getView().getModel().setDataChanged(false);
        }
        // Cards are rendered first and then their visibility is adjusted for the same onboarding
        // id.
        stdOnbrdCommon.showAllPage(onbrdId, this.getView());
        stdOnbrdCommon.pageViewControl(onbrdId, this.getView());

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String clkKey = evt.getItemKey();
        long onbrdId = stdOnbrdCommon.getOnbrdId(this.getView());
        switch (clkKey){
            case "btnpercremodify":
                showPercreUpdate(onbrdId);
                break;
            case "btnpercresave":
                savePercre(onbrdId);
                break;
            case "btnpercreclose":
                closePercre(onbrdId);
                break;
            case "btneduadd":
                addEducationExp(onbrdId);
                break;
            case "btnedusave":
                saveEducationExp(onbrdId);
                break;
            case "btneduclose":
                closeEducationExp(onbrdId);
                break;
            case "bar_canwork":
                cancerWork(onbrdId);
                break;
            case "bar_savework":
                // saveCard returns true only when the child save reported no errors or validation
                // messages; on failure the editor and its buttons stay so the user can correct the
                // input.
                boolean isSaveWork = saveCard(onbrdId, "workPageId","carrerexppanelap","heo_stdcarrerexp_view");
                if(isSaveWork){
                    getView().setVisible(Boolean.TRUE,"bar_editwork");
                    getView().setVisible(Boolean.FALSE,"bar_canwork","bar_savework");
                }
                break;
            case "bar_editwork":
                // The editor's page id is cached under "workPageId", which is the key the
                // "bar_savework" case passes back to saveCard; the two keys must match.
                addCard(onbrdId, "heo_stdcareerexp_update", "carrerexppanelap","freshwork","workPageId");
                getView().setVisible(Boolean.TRUE,"bar_savework","bar_canwork");
                getView().setVisible(Boolean.FALSE,"bar_editwork");
                break;
            case "bar_addbank":
                // The bank editor is cached under "bankId" and read back with the same key by the
                // "bar_savebank" case.
                addCard(onbrdId, "heo_stdbankcard_update", "bankpanel","freshbank","bankId");
                getView().setVisible(Boolean.TRUE,"bar_savebank","bar_cancerbank");
                getView().setVisible(Boolean.FALSE,"bar_addbank");
                break;
            case "bar_savebank":
                boolean isSaveBank = saveCard(onbrdId, "bankId","bankpanel","heo_stdbankcard_view");
                if(isSaveBank){
                    getView().setVisible(Boolean.TRUE,"bar_addbank");
                    getView().setVisible(Boolean.FALSE,"bar_savebank","bar_cancerbank");
                }
                break;
            case "bar_cancerbank":
                closeBank(onbrdId);
                break;

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key){
            case "liveshow":
                // The current "live" and "liveaddress" values are passed to a modal editor, and
                // its result comes back through closedCallBack under the action id "liveshow".
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("heo_liveaddress_edit");
                showParameter.setCloseCallBack(new CloseCallBack(this, "liveshow"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("address", getModel().getValue("live"));
                showParameter.setCustomParam("lgaddress", getModel().getValue("liveaddress"));
                this.getView().showForm(showParameter);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // A null return means the dialog closed without data, and the address fields are then left
        // unchanged.
        HashMap<String, Object> returnData = (HashMap<String, Object>) e.getReturnData();
        switch (actionId){
            case "liveshow":
                if (returnData != null) {
                    String live;
                    Object address= returnData.get("address");
                    // A missing "address" becomes an empty string, so the stored value and the
                    // full-name lookup both receive "" rather than null.
                    if(address==null) {
                        live="";
                    }else {
                        live=address.toString();
                    }
                    String liveAddress= (String) returnData.get("lgaddress");
                    // The data-changed flag is saved and restored around the two assignments, so
                    // that picking an address does not by itself mark a clean form as edited.
                    boolean isChanged = this.getModel().getDataChanged();
                    getModel().setValue("live", live);
                    getModel().setValue("liveaddress",liveAddress);
                    if (!isChanged) {
                        this.getModel().setDataChanged(false);
                    }
                    // The display text joins the region's full name and the detail with "_", e.g.
                    // "Region A" and "Room 5" give "Region A_Room 5"; a null detail is
                    // concatenated as "null".
                    getModel().setValue("liveshow", AdminDivisionHelper.getFullName(live) + "_" + liveAddress);
                }
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // If no onboarding bill is stored for this id when the page closes, the card records
        // written for it during editing are removed.
        Long personId = stdOnbrdCommon.getOnbrdId(this.getView());
        boolean isSave = StdOnbrdServiceHelper.stdOnbrdHelper.isExists(personId);
        if(!isSave) {
            deleAllInfo(personId);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // Only successful operations refresh the page; failed ones and op keys not listed below
        // change nothing.
        if (opResult != null && opResult.isSuccess()) {
            String opKey = formOperate.getOperateKey();
            switch (opKey){
                case "edit":
                    // The view switches to edit status and caches its show parameter before the
                    // redraw, so the cards render in edit mode.
                    this.getView().setStatus(OperationStatus.EDIT);
                    this.getView().cacheFormShowParameter();
                    this.updateAllView();
                    break;
                case "unsubmit":
                    // After unsubmit, enrollstatus is set to "1" in the model before the cards are
                    // redrawn.
                    getModel().setValue("enrollstatus","1");
                    this.updateAllView();
                    break;
                case "submit":
                    this.updateAllView();
                    break;
                default:
                    String entityId = this.getView().getEntityId();
                    // For the heo_intshpbill and heo_labdispchbill entities, submiteffect and
                    // discard only refresh the view; on other entities they redraw every card.
                    boolean isIntOrLab = HRStringUtils.equals(entityId, "heo_intshpbill") || HRStringUtils.equals(entityId, "heo_labdispchbill");
                    if(isIntOrLab && HRStringUtils.equals(opKey, "submiteffect")){
                        getView().updateView();
                        return ;
                    }
                    if (HRStringUtils.equals(opKey, "submiteffect")){
                        this.updateAllView();
                        return;
                    }
                    if(isIntOrLab && HRStringUtils.equals(opKey, "discard")){
                        getView().updateView();
                    }else if (HRStringUtils.equals(opKey, "discard")){
                        this.updateAllView();
                    }
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId =messageBoxClosedEvent.getCallBackId();
        // Only the "existmajor" confirmation raised by savePercre is handled here.
        switch(callBackId){
            case "existmajor":
                this.existMajorConfirmCallBack(messageBoxClosedEvent);
                break;
            default:
                break;
        }
    }



    private void existMajorConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        // Only a Yes answer continues the save. On No, the credential editor stays open with its
        // save and close buttons visible.
        if (messageBoxClosedEvent.getResult()== MessageBoxResult.Yes) {
            long currentId=stdOnbrdCommon.getOnbrdId(this.getView());
            String percrePageId = (String) this.getPageCache().get("percrePageId");
            IFormView childView = this.getView().getView(percrePageId);
            DynamicObject percreObject = childView.getModel().getDataEntity();
            // The person is set on the credential entity before the operation runs, so the entity
            // validated and later copied carries the current onboarding id.
            percreObject.set("person", currentId);
            DynamicObject typeObject = percreObject.getDynamicObject("credentialstype");
            // Any error or validation message from "donothing" is sent back to the child view, and
            // neither the model nor the bill is touched.
            OperationResult Pageresult = childView.invokeOperation("donothing");
            if (Pageresult.getAllErrorOrValidateInfo().size()>0){
                this.getView().sendFormAction(childView);
                return;
            }
            majorPercreChange(percreObject,typeObject,currentId);

        }
    }


    private void deleAllInfo(long personId){
        
        // The deletions share one transaction. An exception marks it for rollback and is logged
        // without being rethrown, so closing the page still proceeds, and the finally block always
        // closes the handle.
        TXHandle txHandle = TX.required();
        try {
            QueryPersonData.deletePerson(personId);
            QueryPerregionData.deletePerregion(personId);
            QueryContactData.deletePerContactInfo(personId);
            QueryPercreData.deletePercre(personId);
            QueryEducationData.deleteData(personId);
            CareerExperienceServiceHelper.deleteData(personId);
            BankInfoServiceHelper.deleteData(personId);
            QueryTutorData.deleteTutor(personId);
            InternShipBillHelper.deleteIntShp(personId);
        }catch (Exception e){
            txHandle.markRollback();
            logger.error(e);
        }finally {
            txHandle.close();
        }
    }
    /**
     * 证件信息按钮修改事件
     * @param personId
     */
    private void showPercreUpdate(Long personId){
        // The modify button is swapped for save and close. The editor receives the id both as a
        // number ("person") and as a string ("enrollid"). Its page id is cached under
        // "percrePageId" before showForm, so savePercre and existMajorConfirmCallBack can find the
        // child view.
        this.getView().setVisible(Boolean.FALSE,"btnpercremodify");
        this.getView().setVisible(Boolean.TRUE,"btnpercresave","btnpercreclose");
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("heo_stdpercre_update");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("percrepanelap");
        showParameter.setCustomParam("person", personId);
        showParameter.setCustomParam("enrollid", personId + "");
        String pageId=showParameter.getPageId();
        getPageCache().put("percrePageId", pageId);
        this.getView().showForm(showParameter);
    }

    /**
     * 证件信息关闭事件
     * @param onbrdId
     */
    private void closePercre(Long onbrdId){
        try {
            // Cancelling replaces the editor with the view page when credentials exist, or with
            // the empty page otherwise; modify is offered only when there is data. Save and close
            // are hidden in both cases, and even when rendering throws an IOException.
            if(QueryPercreData.isExists(onbrdId)){
                stdOnbrdCommon.showEmbedPage("heo_stdpercre_view", "percrepanelap", onbrdId,this.getView(),ResManager.loadKDString("证件信息","FileCommonPlugin_0","hr-heo-formplugin",new Object[0]));
                this.getView().setVisible(Boolean.TRUE,"btnpercremodify");
            }else {
                stdOnbrdCommon.showEmbedPage("heo_stdnullpage", "percrepanelap", onbrdId,this.getView(),ResManager.loadKDString("证件信息","FileCommonPlugin_0","hr-heo-formplugin",new Object[0]));
                this.getView().setVisible(Boolean.FALSE,"btnpercremodify");
            }
        }catch (IOException ioException){
            logger.error(ioException);
        }
        this.getView().setVisible(Boolean.FALSE,"btnpercresave","btnpercreclose");
    }

    /**
     * 教育经历新增事件
     * @param personId
     */
    private void addEducationExp(Long personId){
        // Mirrors the credential editor, except that the id is passed only as the string
        // "enrollid" and the page id is cached under "eduPageId" for saveEducationExp.
        this.getView().setVisible(Boolean.TRUE,"btneduclose","btnedusave");
        this.getView().setVisible(Boolean.FALSE, "btneduadd");
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("heo_stdeduexp_update");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("educationexppanelap");
        showParameter.setCustomParam("enrollid", personId + "");
        showParameter.setCloseCallBack(new CloseCallBack(this,"fresheducation"));
        String pageId=showParameter.getPageId();
        getPageCache().put("eduPageId", pageId);
        this.getView().showForm(showParameter);
    }

    /**
     * 教育经历关闭事件
     * @param onbrdId
     */
    private void closeEducationExp(Long onbrdId){
        try {
            // Restores the education panel to the view page or to the empty page depending on
            // stored records; the add button is shown only in the first case, and save and close
            // are hidden afterwards.
            if(QueryEducationData.isExists(onbrdId)){
                stdOnbrdCommon.showEmbedPage("heo_stdeduexp_view", "educationexppanelap", onbrdId,this.getView(),ResManager.loadKDString("教育经历","FileCommonPlugin_1","hr-heo-formplugin",new Object[0]));
                getView().setVisible(Boolean.TRUE,"btneduadd");
            }else {
                stdOnbrdCommon.showEmbedPage("heo_stdnullpage", "educationexppanelap", onbrdId,this.getView(),ResManager.loadKDString("教育经历","FileCommonPlugin_1","hr-heo-formplugin",new Object[0]));
                getView().setVisible(Boolean.FALSE,"btneduadd");
            }

        }catch (IOException ioException){
            logger.error(ioException);
        }
        this.getView().setVisible(Boolean.FALSE,"btnedusave","btneduclose");
    }

    /**
     * 工作经历取消事件
     * @param onbrdId
     */
    private void cancerWork(Long onbrdId){
        try {
            // With stored work records, the view page returns and only edit is offered. Without
            // records, the empty page is shown and only the edit button is hidden.
            if(CareerExperienceServiceHelper.isExists(onbrdId)) {
                stdOnbrdCommon.showEmbedPage("heo_stdcarrerexp_view", "carrerexppanelap", onbrdId, this.getView(), ResManager.loadKDString("工作经历","FileCommonPlugin_2","hr-heo-formplugin",new Object[0]));
                getView().setVisible(Boolean.TRUE,"bar_editwork");
                getView().setVisible(Boolean.FALSE,"bar_canwork","bar_savework");
            } else {
                stdOnbrdCommon.showEmbedPage("heo_stdnullpage", "carrerexppanelap", onbrdId, this.getView(), ResManager.loadKDString("工作经历","FileCommonPlugin_2","hr-heo-formplugin",new Object[0]));
                this.getView().setVisible(Boolean.FALSE,"bar_editwork");
            }
        }catch (IOException ioException){
            logger.error(ioException);
        }
    }

    /**
     * A generic editor opener that takes the editor form id, the target panel key, the
     * close-callback action id and the page-cache key under which the child page id is stored for
     * saveCard.
     */
    private void addCard(Long personId,String baseData,String nestPanel,String closeCall,String pageCache){
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(baseData);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(nestPanel);
        showParameter.setCustomParam("enrollid", personId + "");
        showParameter.setCloseCallBack(new CloseCallBack(this,closeCall));
        String pageId=showParameter.getPageId();
        getPageCache().put(pageCache, pageId);
        this.getView().showForm(showParameter);
    }

    private void closeBank(Long onbrdId){
        try {
            // With stored bank records, the view page returns and add is shown again. Without
            // records, the empty page is shown and add stays hidden.
            if(BankInfoServiceHelper.isExists(onbrdId)){
                stdOnbrdCommon.showEmbedPage("heo_stdbankcard_view","bankpanel",onbrdId, getView(),ResManager.loadKDString("银行卡信息", "FileCommonPlugin_3", "hr-heo-formplugin", new Object[0]));
                getView().setVisible(Boolean.FALSE,"bar_cancerbank","bar_savebank");
                getView().setVisible(Boolean.TRUE,"bar_addbank");
            }else {
                stdOnbrdCommon.showEmbedPage("heo_stdnullpage","bankpanel",onbrdId, getView(),ResManager.loadKDString("银行卡信息", "FileCommonPlugin_3", "hr-heo-formplugin", new Object[0]));
                getView().setVisible(Boolean.FALSE,"bar_addbank");
            }
        }catch (IOException ioException){
            logger.error(ioException);
        }
    }
    /**
     * 保存证件信息
     * @param currentId
     */
    private void savePercre(Long currentId){
        // The child view is found through the page id cached by showPercreUpdate, and its
        // controller's listeners are registered before any operation is invoked on it.
        String percrePageId=(String)this.getPageCache().get( "percrePageId");
        IFormView childView = this.getView().getView(percrePageId);
        IFormController formController=(IFormController) childView.getService(IFormController.class);
        formController.registerListener();
        HRBaseServiceHelper percreHelper=new HRBaseServiceHelper("heo_stdpercre_update");
        DynamicObject percreObject=childView.getModel().getDataEntity();
        DynamicObject typeObject = percreObject.getDynamicObject("credentialstype");
        // These filters look for another major credential of the same person. Example: if person
        // 1001 has major credential 7, re-saving 7 excludes itself and skips the prompt, while
        // saving a new major credential 9 finds 7 and asks for confirmation.
        QFilter personFilter=new QFilter("person","=",currentId);
        QFilter majorFilter=new QFilter("ismajor","=","1");
        QFilter idFilter=new QFilter("id","!=",percreObject.getLong("id"));
        boolean isExistMajor=percreHelper.isExists(new QFilter[]{personFilter,majorFilter,idFilter});
        if(isExistMajor&&percreObject.getBoolean("ismajor")){
            // The save pauses here, and confirmCallBack resumes it with the "existmajor" id in
            // existMajorConfirmCallBack.
            this.getView().showConfirm(ResManager.loadKDString("已有主证件，是否替换为当前证件？", "FileCommonPlugin_4", "hr-heo-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("existmajor", this));
        }else{
            // With no conflicting major credential, the same validate-then-apply path as the
            // confirmation handler runs directly.
            OperationResult Pageresult = childView.invokeOperation("donothing");
            if (Pageresult.getAllErrorOrValidateInfo().size()>0){
                this.getView().sendFormAction(childView);
                return;
            }
            majorPercreChange(percreObject,typeObject,currentId);
        }
    }



    /**
     * 保存教育经历
     * @param currentId
     */
    private void saveEducationExp(Long currentId){
        String socialPageId =(String) this.getPageCache().get("eduPageId");
        IFormView childView = this.getView().getView(socialPageId);
        IFormController formController=(IFormController) childView.getService(IFormController.class);
        formController.registerListener();
        // The editor sets "eduStatus" to 0 on this form's show parameter when it refuses the save
        // (no highest degree left); it is cleared first so only this save's answer counts.
        this.getView().getFormShowParameter().setCustomParam("eduStatus", null);
        OperationResult result = childView.invokeOperation("save");
        // The editor's answer is read from this form's own show parameter right after the
        // synchronous save, using the value cleared just above.
        Object eduStatus = this.getView().getFormShowParameter().getCustomParam("eduStatus");
        // Only the string "0" counts as a refusal; the message is shown in the child view and its
        // actions are pushed to the client.
        if (!ObjectUtils.isEmpty(eduStatus)&&HRStringUtils.equals("0", eduStatus.toString())){
            childView.showErrorNotification(ResManager.loadKDString("必须要有一个最高学历哦~", "FileCommonPlugin_5", "hr-heo-formplugin", new Object[0]));
            this.getView().sendFormAction(childView);
            return;
        }
        if (result.getAllErrorOrValidateInfo().size()>0){
            this.getView().sendFormAction(childView);
            return;
        }
        try {
            // The onboarding id is read again from the view here rather than taken from the
            // parameter, and a failure while rendering is only logged, so the buttons still switch
            // back.
            stdOnbrdCommon.showEmbedPage("heo_stdeduexp_view", "educationexppanelap",stdOnbrdCommon.getOnbrdId(this.getView()), this.getView(),ResManager
                    .loadKDString("教育经历","FileCommonPlugin_1","hr-heo-formplugin",new Object[0]));
        } catch (Exception e) {
            logger.error(e);
        }
        this.getView().setVisible(Boolean.TRUE,"btneduadd");
        this.getView().setVisible(Boolean.FALSE,"btnedusave","btneduclose");
    }



    private boolean saveCard(long enrollId,String pageId,String nestPanel,String dyView){
        String socialPageId =(String) this.getPageCache().get(pageId);
        IFormView childView = this.getView().getView(socialPageId);
        // The caption follows the view form id; any id other than the two listed leaves it empty.
        String caption = "";
        switch (dyView){
            case "heo_stdcarrerexp_view":
                caption = ResManager.loadKDString("工作经历","FileCommonPlugin_2","hr-heo-formplugin",new Object[0]);
                break;
            case "heo_stdbankcard_view":
                caption =  ResManager.loadKDString("银行卡信息", "FileCommonPlugin_3", "hr-heo-formplugin", new Object[0]);
                break;
        }
        IFormController formController=(IFormController) childView.getService(IFormController.class);
        formController.registerListener();
        // The child's own "save" operation persists the record, and its errors or validation
        // messages decide whether this method returns false.
        OperationResult result = childView.invokeOperation("save");

        if (result.getAllErrorOrValidateInfo().size()>0){
            this.getView().sendFormAction(childView);
            return false;
        }

        try {
            // The editor is closed before the view page is embedded into the same panel. True is
            // returned even if rendering throws, because the record has already been saved.
            childView.close();
            stdOnbrdCommon.showEmbedPage(dyView, nestPanel,enrollId, this.getView(),caption);
        } catch (IOException e) {
            logger.error(e);
        }
        return true;
    }

    /**
     * 更新页面
     */
    private void updateAllView() {
        // Repeats the afterBindData refresh for the current status, then updates "rightpanelap"
        // and the bill head so the header reflects the new state.
        this.getPageCache().put("pagestatus", this.getView().getFormShowParameter().getStatus().toString());
        long onbrdId = stdOnbrdCommon.getOnbrdId(this.getView());
        stdOnbrdCommon.showAllPage(onbrdId, this.getView());
        stdOnbrdCommon.pageViewControl(onbrdId, this.getView());
        getView().updateView("rightpanelap");
        StdOnbrdHeadPlugin head = new StdOnbrdHeadPlugin();
        head.updateBillHead(getView());
    }


    /**
     * 替换主证件后影响入职大表数据
     * @param percreObject
     * @param typeObject
     * @param currentId
     */
    private void majorPercreChange(DynamicObject percreObject,DynamicObject typeObject,Long currentId){
        if (percreObject.getBoolean("ismajor")){
            // The type is cleared before the number is written, so the final assignment of the
            // type id always starts from null.
            getModel().setValue("certificatetype",null);
            getModel().setValue("certificatenumber",percreObject.get("code"));
            getModel().setValue("certificatetype",typeObject.getLong("id"));
        }
        // The stored bill update does not depend on ismajor: whenever the bill exists, its type
        // and number are overwritten with this credential's values.
        if (StdOnbrdServiceHelper.stdOnbrdHelper.isExists(currentId)){
            DynamicObject billObject=StdOnbrdServiceHelper.stdOnbrdHelper.queryOne("certificatetype,certificatenumber",currentId);
            billObject.set( "certificatetype", typeObject);
            billObject.set( "certificatenumber", percreObject.get("code"));
            StdOnbrdServiceHelper.stdOnbrdHelper.updateOne(billObject);
        }
        try {
            // After any credential save, the panel returns to the view page and the buttons go
            // back to modify-only.
            stdOnbrdCommon.showEmbedPage("heo_stdpercre_view", "percrepanelap",currentId, this.getView(),ResManager
                    .loadKDString("证件信息","FileCommonPlugin_0","hr-heo-formplugin",new Object[0]));
        } catch (IOException e) {
            logger.error(e);
        }
        this.getView().setVisible(Boolean.TRUE,"btnpercremodify");
        this.getView().setVisible(Boolean.FALSE,"btnpercresave","btnpercreclose");
    }
}

/*
 * Drives the onboarding-bill edit page for one person, whose id arrives as the "person" custom
 * parameter. Section panels are embedded child forms that open in view status; each section's
 * edit, save and cancel buttons reopen its child in edit status and then back in view status. The
 * child page ids are kept in the page cache so a later save can find them. After most saves a
 * validation run goes to a small shared thread pool and writes its JSON result into the page
 * cache, and a polling progress bar reads that result and redraws the check side bar. An
 * attachment-collection panel is built at run time, one row per attachment type, and clicking its
 * check marks toggles that row's status.
 */
package kd.hr.heo.formplugin.web;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.basedata.EnrollPersonInfoServiceHelper;
import kd.hr.heo.business.basedata.FootPrintRecodeServiceHelper;
import kd.hr.heo.business.factory.PreEntryValidateFactory;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.business.validate.service.IPreEntryValidateService;
import kd.hr.heo.business.view.OnBrdBillEditView;
import kd.hr.heo.common.checkenum.CheckStatusEnum;
import kd.hr.heo.common.checkenum.SegmentEnum;
import kd.hr.heo.common.exception.HEOValidateException;
import kd.hr.heo.common.util.PermissionUtil;
import kd.hr.heo.common.util.ProbationUtil;
import kd.hr.heo.formplugin.web.util.EnrollBillInfoUtil;

/**
 * 入职办理单编辑界面
 */
public class OnBrdBillEditPlugin extends HRDynamicFormBasePlugin implements ClickListener, ProgresssListener {
    private static final Log logger = LogFactory.getLog(OnBrdBillEditPlugin.class);
    /**
     * Two worker threads, created once for the class and used by every page of this plugin for the
     * background validation runs.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("OnBrdBillEditPlugin", 2);
    /**
     * Counts progress ticks that found no check result yet; it is static, so one counter is used
     * by every instance, and onProgress resets it whenever it stops the bar.
     */
    private static LongAdder repeatTimes = new LongAdder();
    /**
     * Number of empty polls allowed: with counts 0, 1 and 2 onProgress keeps polling, and once the
     * count reaches 3 the next tick clears the cache entry and stops the bar.
     */
    private static final int DEFAULT_REPEATTIMES = 3;

    /**
     * Key of the progress bar control, used both to register this plugin as its listener and to
     * start and stop it.
     */
    private static final String AP_PROGRESSBAR = "progressbarap";
    /**
     * Page-cache key that CheckDataThread writes the JSON check result to and onProgress reads and
     * then removes.
     */
    private static final String CACHEKEY_CHECKRESULT = "checkdata_result";
    /**
     * Key prefix of the run-time check-mark vectors; the row index is appended. It has the same
     * length as verifyKey, so click() can strip either prefix with one substring call.
     */
    private String verifyVectorKey = "imgverify";
    private String verifyKey = "lblverify";
    /**
     * Prefix of the fourth (status) panel in each attachment row; click() rebuilds the panel with
     * this prefix plus the row index.
     */
    private String fourthPanelKey = "attachfourthpanelap";
    /**
     * Page-cache key prefixes, each followed by the row index, for the attachment type id and
     * collect id of each row.
     */
    private String attIdKey = "attId";
    private String collectIdKey = "collectId";
    /**
     * Close-callback id given to the break-up form opened by openEndEntryPage.
     */
    private static final String ACTION_BREAKUPONBRD = "breakuponbrd";
    // 检查标签
    private static final String LBL_CHECKAGAIN = "lblcheckagain";

    // 未选中
    private static final String WEIXUANZHONG = "kdfont kdfont-fuxuankuangweixuanzhong_yuan";
    // 选中
    private static final String XUANZHONG = "kdfont kdfont-fuxuankuangxuanzhong_yuan";
    /**
     * Labels for the department, job and position checks; their order must match the indexes 0, 1
     * and 2 of the disables array in checkDataBeforeEntry, which picks labels by index.
     */
    private static final String[] disableStrs = {
            ResManager.loadKDString("预入职部门", "OnBrdBillEditPlugin_0", "hr-heo-formplugin", new Object[0]),
            ResManager.loadKDString("预入职职位", "OnBrdBillEditPlugin_1", "hr-heo-formplugin", new Object[0]),
            ResManager.loadKDString("预入职岗位", "OnBrdBillEditPlugin_2", "hr-heo-formplugin", new Object[0])};

    /**
     * Callback id of the probation-length confirm box; confirmCallBack matches it through the
     * literal "probationperiod".
     */
    private static final String PROBATIONPERIOD = "probationperiod";


    /**
     * Prepares button state before data is bound: edit buttons follow permission and enroll
     * status, every save and cancel pair starts hidden so each section opens read-only, and the
     * tab and custom control are set up.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // setEditBtnsVisible can turn the edit buttons on, and hideBuzButton only turns them off,
        // so it must run second or a bill whose enroll status is not "1" would show edit buttons
        // to a user with edit permission.
        setEditBtnsVisible();
        hideBuzButton();
        // 隐藏按钮
        getView().setVisible(Boolean.FALSE, new String[]{"enrollinfo_save", "enrollinfo_cancel"});
        getView().setVisible(Boolean.FALSE, new String[]{"baseinfo_save", "baseinfo_cancel"});
        getView().setVisible(Boolean.FALSE, new String[]{"billinfo_save", "billinfo_cancel"});
        getView().setVisible(Boolean.FALSE, new String[]{"tutor_save", "tutor_cancel"});
        getView().setVisible(Boolean.FALSE, new String[]{"role_save", "role_cancel"});
        getView().setVisible(Boolean.FALSE, new String[]{"erman_save", "erman_cancel"});
        // Runs only after the buttons are set, since chooseTab changes nothing but the active tab.
        chooseTab();
        // Sends the first payload to the custom control; click() sends it again after a re-check.
        loadXiaoKControl();
    }

    /**
     * 控制编辑按钮的可见性
     */
    private void setEditBtnsVisible() {
        // Every section's edit button depends on the same edit permission on heo_enrollhandlebill.
        boolean visibility = PermissionUtil.hasEditPermission("heo_enrollhandlebill");
        getView().setVisible(visibility,
                new String[]{"enrollinfo_edit", "baseinfo_edit", "billinfo_edit", "tutor_edit", "role_edit", "erman_edit"});
    }

    /**
     * Loads the embedded child forms, the attachment panel and the role-edit button once the bill
     * data is bound.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Opens every section child form; it also starts the first background check through
        // showSideBarPage.
        showPageInContainer();
        // The attachment panel is built as metadata at run time and swapped into the
        // enclosurecollection container; its controls are then resolved through onGetControl.
        FlexPanelAp attachPanelAp = createAttachPanelAp();
        getView().updateControlMetadata("enclosurecollection", attachPanelAp.createControl());
        // 设置岗位信息页签可编辑
        setWorkRolePageEditable();
    }

    /**
     * On close, hands the person id back to the parent as a string and, when required, moves the
     * pre-enroll status to "1070". With no "person" parameter nothing is returned or changed.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {

        super.beforeClosed(e);
        Object pId = this.getView().getFormShowParameter().getCustomParam("person");
        Long personId = null;
        if (pId != null) {
            personId = Long.valueOf(pId.toString());
        }
        if (personId == null) {
            return;
        }
        // Returned before the status check, so the parent gets the id even when no status update
        // follows.
        this.getView().returnDataToParent(personId+"");
        String status = EnrollPersonInfoServiceHelper.getPreEnrollStatus(personId);
        String enrollStatus = EnrollPersonInfoServiceHelper.getEnrollStatus(personId);
        // Writes only when the pre-enroll status is not already "1070" and the enroll status is
        // "1"; a second close therefore finds "1070" and writes nothing more.
        if (!HRStringUtils.equals(status, "1070") && HRStringUtils.equals(enrollStatus, "1")) {
            // 更新预入职状态
            changeData(personId.toString());
        }

    }

    /**
     * Registers item clicks on all section toolbars, the plain click on the re-check label and the
     * progress listener; the run-time attachment controls get their click listener in
     * onGetControl.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{"enrollinfobar"});
        addItemClickListeners(new String[]{"baseinfobar"});
        addItemClickListeners(new String[]{"infocheckbar"});
        addItemClickListeners(new String[]{"enclosurebar"});
        addItemClickListeners(new String[]{"toolbarap"});
        addItemClickListeners(new String[]{"billinfobar"});
        addItemClickListeners(new String[]{"tutorbar"});
        addItemClickListeners(new String[]{"rolebar"});
        addItemClickListeners(new String[]{"ermanbar"});
        addClickListeners(new String[]{"lblcheckagain"});
        // 设置进度条控件状态监听事件
        ProgressBar progressBar = (ProgressBar) this.getView().getControl(AP_PROGRESSBAR);
        progressBar.addProgressListener(this);

    }

    /**
     * Supplies control objects for keys the form metadata does not declare, namely the check-mark
     * vectors and the "verified" labels created in createAttachPanelAp. Each one carries this
     * plugin as click listener, so clicking a mark or its label both reach click(). A key such as
     * "imgverify2" matches the first branch and "lblverify2" the second.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Matched with contains, not equals, because each key carries a row index suffix.
        if (key.contains(this.verifyVectorKey)) {
            Vector verifyVector = new Vector();
            verifyVector.setKey(key);
            verifyVector.setView(this.getView());
            verifyVector.addClickListener(this);
            e.setControl(verifyVector);
        } else if (key.contains(this.verifyKey)) {
            Label verifyLabel = new Label();
            verifyLabel.setKey(key);
            verifyLabel.setView(this.getView());
            verifyLabel.addClickListener(this);
            e.setControl(verifyLabel);
        }
    }

    /**
     * Records a footprint entry and updates the pre-enroll status to "1070" inside one
     * transaction.
     */
    private void changeData(String personId) {
        // TX.required joins the current transaction if there is one, otherwise it starts one; the
        // handle must be closed in every case, hence the finally block.
        TXHandle txHandle = TX.required();
        try {
            Object[] objects = new Object[]{personId};
            FootPrintRecodeServiceHelper.saveBPRecord(objects, "1070", "1");
            PreEnrollServiceHelper.updatePreEnrollStatus(personId, "1070");
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the caller (beforeClosed) goes on
            // closing; only the rollback flag records the failure.
            logger.error(e);
            // 回滚事务
            txHandle.markRollback();
        } finally {
            // 关闭事务
            txHandle.close();
        }
    }

    /**
     * Handles plain clicks: the re-check label reruns validation, and a check mark or "verified"
     * label toggles that attachment row's collection status. Any other clicked key is ignored.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control verify = (Control) evt.getSource();
        String key = verify.getKey();
        // Both prefixes are 9 characters long, so "imgverify3" and "lblverify3" both give row
        // index "3". For other keys the value is unused.
        String i = key.substring(this.verifyVectorKey.length());

        OnBrdBillEditPageCache pageCache = getEnrollPageCache();
        // A key containing neither verify prefix is handled only if it is the re-check label.
        if (!key.contains(verifyVectorKey) && !key.contains(verifyKey)) {
            if (key.contains(LBL_CHECKAGAIN)) {
                // Runs the check synchronously, which also redraws the side bar, and then pushes a
                // fresh payload to the custom control.
                checkDataByPageKey("heo_enrollhandlebill");
                loadXiaoKControl();
            } else {
                return;
            }
        } else {
            // The cached flag is the row's current state as last drawn, written by
            // createAttachPanelAp or by the previous click.
            boolean isVerify = pageCache.get(verifyVectorKey + i, boolean.class);
            OnBrdBillEditView onBrdBillEditView = new OnBrdBillEditView();
            FlexPanelAp fourthPanelAp;
            // Draws the opposite of the cached state: a checked row is redrawn with the unchecked
            // icon in grey, and an unchecked row with the checked icon in blue.
            if (isVerify) {
                fourthPanelAp = onBrdBillEditView.createFourthPanel(i, WEIXUANZHONG, "#CCCCCC");
                this.getView().updateControlMetadata(fourthPanelKey + i, fourthPanelAp.createControl());
            } else {
                fourthPanelAp = onBrdBillEditView.createFourthPanel(i, XUANZHONG, "#5582F3");
                this.getView().updateControlMetadata(fourthPanelKey + i, fourthPanelAp.createControl());
            }
            int status;
            // The new status is the inverse of the old one: a checked row (true) sends 0 and an
            // unchecked row sends 1.
            status = isVerify ? 0 : 1;
            // The service can return a different collect id, so it replaces the cached one below;
            // a later click on the same row then sends the new id.
            long newCollectId = updateAttachCollStatus(Long.valueOf(pageCache.get(attIdKey + i, String.class)),
                    Long.valueOf(pageCache.get(collectIdKey + i, String.class)), status);
            // The cache is flipped only after the service call returns, so if that call throws,
            // the cached state keeps its old value.
            pageCache.put(verifyVectorKey + i, !isVerify);
            pageCache.put(collectIdKey + i, newCollectId + "");

        }
    }


    /**
     * Routes toolbar items. Every *_edit item first runs checkModifyPerm, which throws when the
     * permission is missing, so the edit page is never opened without it. Save and cancel pass
     * "save" or "cancel" to the matching method. "bar_refresh" redraws the whole view.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "enrollinfo_edit":
                checkModifyPerm();
                showEditEnrollInfoPage();
                break;
            case "enrollinfo_save":
                showSaveEnrollInfoPage("save");
                break;
            case "enrollinfo_cancel":
                showSaveEnrollInfoPage("cancel");
                break;
            case "tutor_edit":
                checkModifyPerm();
                showEditTutorInfoPage();
                break;
            case "tutor_save":
                showSaveTutorInfoPage("save");
                break;
            case "tutor_cancel":
                showSaveTutorInfoPage("cancel");
                break;
            case "baseinfo_edit":
                checkModifyPerm();
                showEditBaseInfoPage();
                break;
            case "baseinfo_save":
                showSaveBaseInfoPage("save");
                break;
            case "baseinfo_cancel":
                showSaveBaseInfoPage("cancel");
                break;
            case "billinfo_edit":
                checkModifyPerm();
                showEditBillInfoPage();
                break;
            case "billinfo_save":
                showSaveBillInfoPage("save");
                break;
            case "billinfo_cancel":
                showSaveBillInfoPage("cancel");
                break;
            case "role_edit":
                checkModifyPerm();
                showEditWorkRolePage();
                break;
            case "role_save":
                showSaveWorkRolePage("save");
                break;
            case "role_cancel":
                showSaveWorkRolePage("cancel");
                break;
            case "erman_edit":
                checkModifyPerm();
                showEditERManPage();
                break;
            case "erman_save":
                showSaveERManPage("save");
                break;
            case "erman_cancel":
                showSaveERManPage("cancel");
                break;
            case "view":
                openPreoebpFile();
                break;
            case "bar_refresh":
                this.getView().updateView();
                break;
            default:
        }

    }

    /**
     * 入职状态不为"1"时隐藏业务按钮
     */
    private void hideBuzButton() {
        // A missing "person" parameter leaves every button untouched.
        Object pId = this.getView().getFormShowParameter().getCustomParam("person");
        Long personId = null;
        if (pId != null) {
            personId = Long.valueOf(pId.toString());
        }
        if (personId == null) {
            return;
        }
        String enrollStatus = EnrollPersonInfoServiceHelper.getEnrollStatus(personId);

        // Any enroll status other than "1", null included, hides the entry buttons, the section
        // edit buttons and the re-check label, and disables the attachment panel. role_edit is not
        // in this list; setWorkRolePageEditable handles it.
        if (!"1".equals(enrollStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_confirmentry"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_endentry"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"enrollinfo_edit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"baseinfo_edit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"billinfo_edit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"tutor_edit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"lblcheckagain"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"erman_edit"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"enclosurecollection"});
        }

    }


    /**
     * Sends the custom control the two flex panel keys it is given and a timestamp.
     */
    private void loadXiaoKControl() {
        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap");
        Map<String, Object> mData = new HashMap(16);
        List<String> flexKeys = new ArrayList(2);
        flexKeys.add("flexpcheckagain");
        flexKeys.add("flexprocedurecheck");
        mData.put("flexList", flexKeys);
        // The current time makes every payload differ from the one before, including when the flex
        // list is unchanged.
        mData.put("date", System.currentTimeMillis());
        customcontrol.setData(mData);
    }


    /**
     * 确认办理入职前，需要做对应的检查
     * 是否存在不通过项
     * 是否存在已失效的组织（部门、职位、岗位）
     **/
    private void checkDataBeforeEntry() {
        // Runs only after a successful "confirmentry" operation (afterDoOperation). A missing
        // person parameter ends it silently.
        Object customParam = this.getView().getFormShowParameter().getCustomParam("person");
        if (customParam == null) {
            return;
        }
        String personId = customParam.toString();
        Long id = Long.valueOf(personId);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("heo_onbrdbill");
        QFilter idFilter = new QFilter("id", "=", id);
        QFilter[] idFilters = {idFilter};
        String select = "aadminorg.id,ajob.id,aposition.id,effectdate,name,aadminorg.name,ajob.name,aposition.name,alaborreltype.name";
        DynamicObject person = serviceHelper.queryOne(select, idFilters);
        // Runs validation synchronously, which also redraws the side bar. A null result means the
        // service threw, and then no message or form is shown at all.
        Map<String, Map<String, Object>> checkResult = checkDataByPageKey("heo_enrollhandlebill");
        if (checkResult == null) {
            return;
        }
        // One flag per entry of disableStrs: index 0 department, 1 job, 2 position.
        boolean[] disables = new boolean[disableStrs.length];
        String checkStatus = "pass";
        // A single FAIL item is enough; the loop stops there and the organisation checks below are
        // skipped.
        for (Map.Entry<String, Map<String, Object>> mapEntry : checkResult.entrySet()) {
            Map<String, Object> itemMap = mapEntry.getValue();
            CheckStatusEnum status = (CheckStatusEnum) itemMap.get("status");
            if (CheckStatusEnum.FAIL == status) {
                checkStatus = "fail";
                break;
            }
        }
        //预入职办理确认前检查失效组织

        if (!HRStringUtils.equals(checkStatus, "fail")) {
            // Each lookup returns false for a missing id, so a bill without a job or position is
            // never reported as disabled for it.
            disables[0] = checkIsDisable("hbss_adminorg", person.get("aadminorg.id"));
            disables[1] = checkIsDisable("hbss_job", person.get("ajob.id"));
            disables[2] = checkIsDisable("hbss_position", person.get("aposition.id"));
            for (boolean disable : disables) {
                if (disable) {
                    checkStatus = "disable";
                    break;
                }
            }
        }


        // The outcomes are exclusive: "fail" shows a message, "pass" opens the confirm form and
        // "disable" lists the disabled items.
        switch (checkStatus) {
            case "fail":
                this.getView().showMessage(ResManager.loadKDString("检查到还有不通过的数据，请返回处理后再入职！", "OnBrdBillEditPlugin_3", "hr-heo-formplugin", new Object[0]));
                break;
            case "pass":
                // Keeps only the part before the first space of the effect date string, so a value
                // that also holds a time prints as the date alone.
                String effectdate = HRStringUtils.split(person.getString("effectdate"), " ")[0];
                String position = "";
                String job = "";
                String alaborreltype = "";
                String aadminorg = "";
                if (person.getLocaleString("aposition.name") != null) {
                    position = person.getLocaleString("aposition.name").getLocaleValue();
                }
                if (person.getLocaleString("ajob.name") != null) {
                    job = person.getLocaleString("ajob.name").getLocaleValue();
                }
                if (person.getLocaleString("alaborreltype.name") != null) {
                    alaborreltype = person.getLocaleString("alaborreltype.name").getLocaleValue();
                }
                if (person.getLocaleString("aadminorg.name") != null) {
                    aadminorg = person.getLocaleString("aadminorg.name").getLocaleValue();
                }
                // Position name is preferred; the job name is used only when the bill has no
                // position name.
                String jobName = person.getLocaleString("aposition.name") == null ? job : position;
                String msgText = MessageFormat.format(ResManager.loadKDString("确认入职后，{0}将在{1}正式入职到{2}-{3}，用工关系类型为{4}，请再次确认！", "OnBrdBillEditPlugin_13", "hr-heo-formplugin", new Object[0]),
                                person.getLocaleString("name").getLocaleValue(), effectdate, aadminorg, jobName, alaborreltype);


                // The confirmation itself happens in a separate modal form, which is given the
                // message text and the person id.
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setFormId("heo_onbrdconfirm");
                formShowParameter.setCustomParam("msgtext", msgText);
                formShowParameter.setCustomParam("person", personId);
                this.getView().showForm(formShowParameter);
                break;
            case "disable":
                // Example: disables = {false, true, true} builds "、job、position"; the leading
                // separator is then deleted, leaving "job、position" before the suffix text.
                StringBuilder disableMsg = new StringBuilder();
                for (int i = 0; i < disables.length; i++) {
                    if (disables[i]) {
                        disableMsg.append('、').append(disableStrs[i]);
                    }
                }
                // Removes the separator put before the first item; at least one flag is true here,
                // because checkStatus is "disable" only if a flag was set.
                disableMsg.delete(0, "、".length());
                disableMsg.append(ResManager.loadKDString("当前已失效，请重现选择后再入职！", "OnBrdBillEditPlugin_4", "hr-heo-formplugin", new Object[0]));
                this.getView().showMessage(disableMsg.toString());
                break;
            default:
        }

    }

    /**
     * @param entityName 部门|职位|岗位
     * @param OId        部门|职位|岗位 的id
     * @return 是否已经禁用
     */
    private boolean checkIsDisable(String entityName, Object OId) {
        // Returns true only when the record's enable field is "0". A null id returns false without
        // a query.
        if (OId == null) {
            return false;
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        QFilter idFilter = new QFilter("id", "=", OId);
        QFilter[] idFilters = {idFilter};
        String select = "enable";
        DynamicObject dyn = serviceHelper.queryOne(select, idFilters);
        String enable = dyn.getString("enable");
        // Any enable value other than "0", null included, counts as not disabled.
        return HRStringUtils.equals("0", enable);

    }

    /**
     * Opens the break-up form as a modal for this one person after a successful "endentry"
     * operation.
     */
    private void openEndEntryPage() {
        Object person = this.getView().getFormShowParameter().getCustomParam("person");
        if (person == null) {
            return;
        }
        String personId = person.toString();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.setFormId("heo_breakuponbrd");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, ACTION_BREAKUPONBRD));
        // The form expects a JSON array of ids, so the single id is wrapped in a one-element
        // array. If serialising fails, the error is logged and the form opens without
        // selectedRowIds.
        Object[] personIds = new Object[1];
        personIds[0] = Long.valueOf(personId);
        try {
            formShowParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(personIds));
        } catch (IOException e) {
            logger.error(e);
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * Fills every container with its child form: read-only info cards, the checks and upload
     * pages, the editable-section children in view status, the tutor page and the side bar.
     */
    private void showPageInContainer() {
        Object personId = this.getView().getFormShowParameter().getCustomParam("person");
        String currentId = personId.toString();
        Long id = Long.valueOf(currentId);
        if (!HRStringUtils.isEmpty(currentId)) {
            setPamaterShow("personbaseinfocard", "heo_enrollbillhead_show", id, this.getView());
            setPamaterShow("infocheck", "heo_valienrolldata", id, this.getView());
            // The upload page is passed the id as a string, while the two show pages above get the
            // Long; setPamaterShow turns it into a Long only for its enroll-status lookup.
            setPamaterShow("uploadfile", "heo_attachment_upload", currentId, this.getView());
            setPamaterEdit("baseinfopanel", "heo_billbaseinfo_edit", currentId, this.getView(), OperationStatus.VIEW);
            setPamaterEdit("enrollinfopanel", "heo_billenrollinfo_edit", currentId, this.getView(), OperationStatus.VIEW);
            setPamaterEdit("billinfopanel", "heo_enrollbillinfo_edit", currentId, this.getView(), OperationStatus.VIEW);
            setPamaterEdit("rolepanel", "heo_onbrdrolerel", currentId, this.getView(), OperationStatus.VIEW);
            setPamaterEdit("ermanpanel", "heo_onbrderman", currentId, this.getView(), OperationStatus.VIEW);
            // The tutor page has its own opener because it does not set a primary key, unlike
            // setPamaterEdit.
            openTutorInfoPage(OperationStatus.VIEW, id);
            showSideBarPage(id);
        }
    }

    /**
     * Opens the tutor form in its container with the given status and the person id as custom
     * parameter.
     */
    private void openTutorInfoPage(OperationStatus status, Long id) {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.getOpenStyle().setTargetKey("tutorpanel");
        formShowParameter.setFormId("heo_tutorinfo");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setSendToClient(true);
        formShowParameter.setStatus(status);
        formShowParameter.getShowParameter().setCustomParam("person", id);
        String pageId = formShowParameter.getPageId();
        // Stores the child page id under the form id; showSaveTutorInfoPage reads it to find the
        // child view to save, so the edit page must be opened through here first.
        getPageCache().put("heo_tutorinfo", pageId);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Starts a background validation run with its polling progress bar, then loads the steps form
     * and the collaboration-detail form into their side containers.
     */
    private void showSideBarPage(Long id) {
        Map<String, Object> checkDataParams = getCheckDataParams("heo_enrollhandlebill");
        // The run goes to the shared pool and writes its result to this page's cache;
        // startHeartbeat right after it makes onProgress poll for that result.
        threadPool.execute(new OnBrdBillEditPlugin.CheckDataThread(checkDataParams, getPageCache()));
        startHeartbeat();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setTargetKey("flexenrollsteps");

        showParameter.setFormId("heo_enrollsteps");
        showParameter.setSendToClient(true);
        try {
            showParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(id));
        } catch (IOException e) {
            logger.error(e);
        }
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        this.getView().showForm(showParameter);
        showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setTargetKey("flexcollabdetail");

        showParameter.setFormId("heo_onbrdcollabdetail");
        showParameter.setSendToClient(true);
        // This form gets the id as plain text, while the steps form above gets it through the JSON
        // helper.
        showParameter.setCustomParam("selectedRowIds", id.toString());
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        this.getView().showForm(showParameter);
    }


    /**
     * Save runs the identity, phone and email checks on the child model, saves the child page and,
     * on success, starts a background re-check. Cancel skips all of that. Both then switch the
     * buttons back and reopen the section and header card in view status. If a check or the save
     * fails, the method returns early, so the save and cancel buttons stay and the child remains
     * in edit status.
     */
    private void showSaveBaseInfoPage(String op) {
        if (HRStringUtils.equals(op, "save")) {
            String pageId = getPageCache().get("heo_billbaseinfo_edit");
            // The page id was cached by setPamaterEdit when the section was put into edit status.
            if (!this.beforebaseInfoSaveCheck(this.getView().getView(pageId))) {
                return;
            }
            boolean result = EnrollBillInfoUtil.savePage(pageId, this.getView());

            //如果表单保存数据失败，提前退出，不进行后续操作
            if (!result) {
                return;
            }
            Map<String, Object> paramMap = getCheckDataParams("heo_enrollhandlebill");
            // The Thread object is never started: the pool calls its run method, which hands over
            // to the wrapped CheckDataThread on a pool thread.
            Thread thread = new Thread(new OnBrdBillEditPlugin.CheckDataThread(paramMap, getPageCache()), "heo-baseinfo-checkdata");
            threadPool.execute(thread);
            startHeartbeat();
        }
        // 设置按钮可见性
        this.getView().setVisible(Boolean.FALSE, new String[]{"baseinfo_save"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"baseinfo_cancel"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"baseinfo_edit"});
        Object person = this.getView().getFormShowParameter().getCustomParam("person");
        String personId = person.toString();
        Long id = Long.valueOf(personId);
        // Reopening in view status shows the stored data; the header card is reloaded too, because
        // it shows the same person.
        setPamaterEdit("baseinfopanel", "heo_billbaseinfo_edit", personId, this.getView(), OperationStatus.VIEW);
        setPamaterShow("personbaseinfocard", "heo_enrollbillhead_show", id, this.getView());
    }

    /**
     * Same save or cancel flow as the base info section, without field checks; the tutor child is
     * reopened through openTutorInfoPage, which caches its page id again.
     */
    private void showSaveTutorInfoPage(String op) {
        if (HRStringUtils.equals(op, "save")) {
            String pageId = getPageCache().get("heo_tutorinfo");
            boolean result = EnrollBillInfoUtil.savePage(pageId, this.getView());
            //如果表单保存数据失败，提前退出，不进行后续操作
            if (!result) {
                return;
            }
            Map<String, Object> paramMap = getCheckDataParams("heo_enrollhandlebill");
            Thread thread = new Thread(new OnBrdBillEditPlugin.CheckDataThread(paramMap, getPageCache()), "heo-tutorinfo-checkdata");
            threadPool.execute(thread);
            startHeartbeat();
        }
        // 设置按钮可见性
        this.getView().setVisible(Boolean.FALSE, new String[]{"tutor_save"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"tutor_cancel"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"tutor_edit"});
        Object person = this.getView().getFormShowParameter().getCustomParam("person");
        String personId = person.toString();
        Long id = Long.valueOf(personId);
        openTutorInfoPage(OperationStatus.VIEW, id);
        setPamaterShow("personbaseinfocard", "heo_enrollbillhead_show", id, this.getView());
    }

    /**
     * Saves the employment-relation child without a background re-check, then shows only the edit
     * button and reopens the panel in view status. A failed save leaves the section in edit mode.
     */
    private void showSaveERManPage(String op) {
        if (HRStringUtils.equals(op, "save")) {
            String pageId = getPageCache().get("heo_onbrderman");
            boolean result = EnrollBillInfoUtil.savePage(pageId, this.getView());
            //如果表单保存数据失败，提前退出，不进行后续操作
            if (!result) {
                return;
            }
        }
        // 设置按钮可见性
        this.getView().setVisible(Boolean.FALSE, new String[]{"erman_save"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"erman_cancel"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"erman_edit"});
        Object person = this.getView().getFormShowParameter().getCustomParam("person");
        String personId = person.toString();

        setPamaterEdit("ermanpanel", "heo_onbrderman", personId, this.getView(), OperationStatus.VIEW);
    }

    /**
     * 校验数据，点击入职信息页签的保存按钮时触发
     *
     * @param childView 弹出的表单视图
     * @return true：校验通过；false：校验失败
     */
    private boolean beforeSaveCheck(IFormView childView) {
        // 获取页面模型
        IDataModel model = childView.getModel();
        // Checks run in this order, and the first failure stops: probation length (confirm box),
        // missing effect date, missing probation term, missing regular date, then regular date
        // before the effect date. A probation time of 0 or an absent regular date passes when
        // hasprobationperiod is not "1", and the date comparison is then skipped. A ParseException
        // is logged and the check passes.
        String hasprobationperiod = (String) model.getValue("hasprobationperiod");

        try {
            // 获取是否回调
            String string = this.getPageCache().get("iscallback");
            // The flag is read and cleared at once, so one confirmation covers only the next save
            // attempt.
            this.getPageCache().put("iscallback", null);
            // True unless the flag was "1", the value confirmCallBack writes after the user
            // confirms; after that confirmation the probation-length prompt is skipped once.
            boolean iscaallback = !HRStringUtils.equals("1", string);

            // 调用试用期验证的统一方法
            if (ProbationUtil.checkProbation((String) model.getValue("perprobationtime"),
                    (Integer) model.getValue("probationtime"), (Date) model.getValue("effectdate")) && iscaallback) {
                // Returning false stops the save; confirmCallBack calls showSaveEnrollInfoPage
                // again when the user confirms.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(PROBATIONPERIOD, this);
                this.getView().showConfirm(ResManager.loadKDString("您输入的试用期时长超过6个月，请确定是否继续？",
                        "ParttimeApplyBillList_5", "hr-hers-formplugin", new Object[0]), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        confirmCallBacks);
                return false;
            }

            // Runs after ProbationUtil.checkProbation, which has already been given the effect
            // date.
            if (model.getValue("effectdate") == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写预入职日期", "OnBrdBillEditPlugin_14", "hr-heo-formplugin", new Object[0]));
                return false;
            }

            // 校验试用期时长是否填写完整
            if ((Integer) model.getValue("probationtime") == 0) {
                // With a probation time of 0, the regular-date checks below are skipped.
                if (HRStringUtils.equals("1", hasprobationperiod)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请填试用期限", "OnBrdBillEditPlugin_5", "hr-heo-formplugin", new Object[0]));
                    return false;
                }
                return true;
            }

            // 校验预转正日期
            if (model.getValue("regulardata") == null) {
                // A probation time without a regular date fails only when hasprobationperiod is
                // "1".
                if (HRStringUtils.equals("1", hasprobationperiod)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请填写预转正日期", "OnBrdBillEditPlugin_6", "hr-heo-formplugin", new Object[0]));
                    return false;
                }
                return true;
            }

            // 获取预入职日期与预转正日期
            Date enrollDate = HRDateTimeUtils.parseDate(HRDateTimeUtils.format((Date) model.getValue("effectdate"), "yyyy-MM-dd"));
            // Both dates are formatted to "yyyy-MM-dd" and parsed back, which drops the time of
            // day, so the comparisons below are per calendar day.
            Date regularDate = HRDateTimeUtils.parseDate(HRDateTimeUtils.format((Date) model.getValue("regulardata"), "yyyy-MM-dd"));

            // 预转正日期与预入职日期是同一天
            if (HRDateTimeUtils.dayEquals(regularDate, enrollDate)) {
                // The same day is allowed: an effect date of 5 May with a regular date of 5 May
                // passes.
                return true;
            }

            // 预转正日期不可早于预入职日期
            if (!HRDateTimeUtils.dayBefore(regularDate, enrollDate)) {
                // Reached only when the days differ; a regular date after the effect date passes,
                // and an earlier one falls through to the error.
                return true;
            }
            this.getView().showErrorNotification(ResManager.loadKDString("预转正日期不可早于预入职日期", "OnBrdBillEditPlugin_7", "hr-heo-formplugin", new Object[0]));
            return false;
        } catch (ParseException e) {
            // Parsing failures end here and the method returns true.
            logger.error(e);
        }

        return true;
    }


    /**
     * Save validates the enrollment child, saves it and starts a background re-check; save and
     * cancel both reopen the enrollment, header, role and employment-relation panels in view
     * status.
     */
    private void showSaveEnrollInfoPage(String op) {
        if (HRStringUtils.equals(op, "save")) {
            String pageId = getPageCache().get("heo_billenrollinfo_edit");
            IFormView childView = this.getView().getView(pageId);
            // False means either a field error was shown or the probation confirm box is waiting;
            // in both cases nothing is saved yet.
            if (!beforeSaveCheck(childView)) {
                return;
            }
            boolean result = EnrollBillInfoUtil.savePage(pageId, this.getView());
            //如果表单保存数据失败，提前退出，不进行后续操作
            if (!result) {
                return;
            }
            Map<String, Object> paramMap = getCheckDataParams("heo_enrollhandlebill");
            Thread thread = new Thread(new OnBrdBillEditPlugin.CheckDataThread(paramMap, getPageCache()), "heo-enrollinfo-checkdata");
            threadPool.execute(thread);
            startHeartbeat();
        }
        // 设置按钮可见性
        this.getView().setVisible(Boolean.FALSE, new String[]{"enrollinfo_save"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"enrollinfo_cancel"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"enrollinfo_edit"});

        Object person = this.getView().getFormShowParameter().getCustomParam("person");
        String personId = person.toString();
        Long id = Long.valueOf(personId);
        setPamaterEdit("enrollinfopanel", "heo_billenrollinfo_edit", personId, this.getView(), OperationStatus.VIEW);
        setPamaterShow("personbaseinfocard", "heo_enrollbillhead_show", id, this.getView());
        // The role and employment-relation panels are reloaded as well, since they depend on the
        // same enrollment record.
        setPamaterEdit("rolepanel", "heo_onbrdrolerel", personId, this.getView(), OperationStatus.VIEW);
        setPamaterEdit("ermanpanel", "heo_onbrderman", personId, this.getView(), OperationStatus.VIEW);
        // Rechecked after saving because role editing depends on whether the bill has a position.
        setWorkRolePageEditable();
    }

    /**
     * Background validation job: it takes a snapshot of the check parameters and the page cache,
     * runs the pre-entry check, and stores the result as JSON under CACHEKEY_CHECKRESULT for
     * onProgress to pick up. It does not touch the view.
     */
    static class CheckDataThread implements Runnable {

        private Map<String, Object> paramMap = null;
        private IPageCache pageCache = null;

        public CheckDataThread(Map<String, Object> paramMap, IPageCache pageCache) {
            super();
            this.paramMap = paramMap;
            this.pageCache = pageCache;
        }

        /**
         * The service is looked up on the pool thread. A validation exception is logged and leaves
         * the result null, so nothing is written and onProgress runs out its empty polls.
         */
        @Override
        public void run() {
            IPreEntryValidateService preEntryValidateService = PreEntryValidateFactory.getPreEntryValidateService();
            Map<String, Map<String, Object>> handleCheckResult = null;
            try {
                handleCheckResult = preEntryValidateService.getHandleCheckResult(paramMap);
            } catch (HEOValidateException e) {
                logger.error(e);

            }
            if (handleCheckResult != null) {
                try {
                    String handleCheckResultStr = HRJSONUtils.toString(handleCheckResult);
                    // The result is stored as a JSON string in the page cache, which is where
                    // onProgress reads it on the UI side.
                    pageCache.put(OnBrdBillEditPlugin.CACHEKEY_CHECKRESULT, handleCheckResultStr);
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }

    /**
     * Starting the bar makes the client send progress events, which call onProgress.
     */
    private void startHeartbeat() {
        ProgressBar bar = (ProgressBar) this.getView().getControl(AP_PROGRESSBAR);
        bar.start();
    }

    /**
     * Stopping the bar ends the polling.
     */
    private void stopHeartbeat() {
        ProgressBar bar = (ProgressBar) this.getView().getControl(AP_PROGRESSBAR);
        bar.stop();
    }


    /**
     * Called on each progress tick while a background check is running. When the JSON result is
     * present, it is parsed, the side bar is redrawn, the entry is removed, the counter is reset
     * and the bar stops. When it is absent, the counter goes up. Once three empty ticks have been
     * counted, the next tick clears the entry, resets the counter and stops the bar, whether or
     * not the result ever arrives.
     */
    public void onProgress(ProgressEvent progressEvent) {
        // Example: ticks with counts 0, 1 and 2 find nothing and raise the count to 3; the fourth
        // empty tick takes the else branch and stops.
        if (repeatTimes.intValue() < DEFAULT_REPEATTIMES) {
            String checkResultStr = this.getPageCache().get(CACHEKEY_CHECKRESULT);
            if (!HRStringUtils.isEmpty(checkResultStr)) {
                Map<String, Map<String, Object>> handleCheckResult = null;
                try {
                    handleCheckResult = (Map<String, Map<String, Object>>) HRJSONUtils.cast(checkResultStr, Map.class);
                } catch (IOException e) {
                    logger.error(e);
                }
                // If parsing failed, handleCheckResult is null and the side bar is still reopened
                // with it.
                updateSideBar(handleCheckResult);
                // The entry is removed so that a later heartbeat does not show this result again.
                this.getPageCache().remove(CACHEKEY_CHECKRESULT);
                // 重复次数桶清0
                repeatTimes.reset();
                stopHeartbeat();
            } else {
                //没有获取到就接着获取（达到重复次数上限后不再获取）
                repeatTimes.increment();
            }
        } else {
            //移除，防止污染
            this.getPageCache().remove(CACHEKEY_CHECKRESULT);
            // 重复次数桶清0
            repeatTimes.reset();
            stopHeartbeat();
        }
    }

    /**
     * Same save or cancel flow as the other sections, for the bill-info child form.
     */
    private void showSaveBillInfoPage(String op) {
        if (HRStringUtils.equals(op, "save")) {
            String pageId = getPageCache().get("heo_enrollbillinfo_edit");
            boolean result = EnrollBillInfoUtil.savePage(pageId, this.getView());
            //如果表单保存数据失败，提前退出，不进行后续操作
            if (!result) {
                return;
            }
            Map<String, Object> paramMap = getCheckDataParams("heo_enrollhandlebill");
            Thread thread = new Thread(new OnBrdBillEditPlugin.CheckDataThread(paramMap, getPageCache()), "heo-billinfo-checkdata");
            threadPool.execute(thread);
            startHeartbeat();
        }
        // 设置按钮可见性
        this.getView().setVisible(Boolean.FALSE, new String[]{"billinfo_save"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"billinfo_cancel"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"billinfo_edit"});
        Object person = this.getView().getFormShowParameter().getCustomParam("person");
        String personId = person.toString();
        Long id = Long.valueOf(personId);
        setPamaterEdit("billinfopanel", "heo_enrollbillinfo_edit", personId, this.getView(), OperationStatus.VIEW);
        setPamaterShow("personbaseinfocard", "heo_enrollbillhead_show", id, this.getView());
    }

    /**
     * Same save or cancel flow, for the role-relation child form; the role edit button is shown
     * again here without rechecking setWorkRolePageEditable.
     */
    private void showSaveWorkRolePage(String op) {
        if (HRStringUtils.equals(op, "save")) {
            String pageId = getPageCache().get("heo_onbrdrolerel");
            boolean result = EnrollBillInfoUtil.savePage(pageId, this.getView());
            //如果表单保存数据失败，提前退出，不进行后续操作
            if (!result) {
                return;
            }
            Map<String, Object> paramMap = getCheckDataParams("heo_enrollhandlebill");
            Thread thread = new Thread(new OnBrdBillEditPlugin.CheckDataThread(paramMap, getPageCache()), "heo-workrole-checkdata");
            threadPool.execute(thread);
            startHeartbeat();
        }

        this.getView().setVisible(Boolean.FALSE, new String[]{"role_save"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"role_cancel"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"role_edit"});
        Object person = this.getView().getFormShowParameter().getCustomParam("person");
        String personId = person.toString();
        Long id = Long.valueOf(personId);
        setPamaterEdit("rolepanel", "heo_onbrdrolerel", personId, this.getView(), OperationStatus.VIEW);
        setPamaterShow("personbaseinfocard", "heo_enrollbillhead_show", id, this.getView());
    }

    /**
     * Swaps the buttons to save and cancel, then reopens the tutor child in edit status. The
     * buttons are switched before the person check, so a missing parameter still leaves them
     * switched.
     */
    private void showEditTutorInfoPage() {
        this.getView().setVisible(Boolean.TRUE, new String[]{"tutor_save"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"tutor_cancel"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"tutor_edit"});
        Object person = this.getView().getFormShowParameter().getCustomParam("person");
        if (person == null) {
            return;
        }
        String personId = person.toString();
        openTutorInfoPage(OperationStatus.EDIT, Long.valueOf(personId));
    }

    /**
     * Puts the enrollment section into edit status; setPamaterEdit caches the new child page id
     * that the later save reads.
     */
    private void showEditEnrollInfoPage() {
        this.getView().setVisible(Boolean.TRUE, new String[]{"enrollinfo_save"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"enrollinfo_cancel"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"enrollinfo_edit"});
        Object person = this.getView().getFormShowParameter().getCustomParam("person");
        if (person == null) {
            return;
        }
        String personId = person.toString();
        setPamaterEdit("enrollinfopanel", "heo_billenrollinfo_edit", personId, this.getView(), OperationStatus.EDIT);
    }

    /**
     * Puts the base info section into edit status the same way.
     */
    private void showEditBaseInfoPage() {
        this.getView().setVisible(Boolean.TRUE, new String[]{"baseinfo_save"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"baseinfo_cancel"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"baseinfo_edit"});
        Object person = this.getView().getFormShowParameter().getCustomParam("person");
        if (person == null) {
            return;
        }
        String personId = person.toString();
        setPamaterEdit("baseinfopanel", "heo_billbaseinfo_edit", personId, this.getView(), OperationStatus.EDIT);
    }

    /**
     * Puts the bill-info section into edit status the same way.
     */
    private void showEditBillInfoPage() {
        this.getView().setVisible(Boolean.TRUE, new String[]{"billinfo_save"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"billinfo_cancel"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"billinfo_edit"});
        Object person = this.getView().getFormShowParameter().getCustomParam("person");
        if (person == null) {
            return;
        }
        String personId = person.toString();
        setPamaterEdit("billinfopanel", "heo_enrollbillinfo_edit", personId, this.getView(), OperationStatus.EDIT);
    }

    /**
     * Puts the role-relation section into edit status the same way.
     */
    private void showEditWorkRolePage() {
        this.getView().setVisible(Boolean.TRUE, new String[]{"role_save"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"role_cancel"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"role_edit"});
        Object person = this.getView().getFormShowParameter().getCustomParam("person");
        if (person == null) {
            return;
        }
        String personId = person.toString();
        setPamaterEdit("rolepanel", "heo_onbrdrolerel", personId, this.getView(), OperationStatus.EDIT);
    }

    /**
     * Puts the employment-relation section into edit status the same way.
     */
    private void showEditERManPage() {
        this.getView().setVisible(Boolean.TRUE, new String[]{"erman_save"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"erman_cancel"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"erman_edit"});
        Object person = this.getView().getFormShowParameter().getCustomParam("person");
        if (person == null) {
            return;
        }
        String personId = person.toString();
        setPamaterEdit("ermanpanel", "heo_onbrderman", personId, this.getView(), OperationStatus.EDIT);
    }


    /**
     * Opens the person's pre-entry file in a new main tab and blocks a second open from this page
     * until that tab closes.
     */
    private void openPreoebpFile() {
        FormShowParameter showParameter = new FormShowParameter();
        Object person = this.getView().getFormShowParameter().getCustomParam("person");
        if (person == null) {
            return;
        }
        String currentId = person.toString();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The cache stores, per person, the page id of the page that opened the file; only a match
        // with this page counts as already open.
        String getPageId = getPageCache().get("pageId" + currentId);
        if (!StringUtils.isEmpty(getPageId)
                && getPageId.equals(formShowParameter.getPageId())) {
            // Shows the notice and returns without opening another tab.
            ConfirmCallBackListener close = new ConfirmCallBackListener("close");
            this.getView().showConfirm(ResManager.loadKDString("该页面已打开，请勿重复点击", "OnBrdBillEditPlugin_8", "hr-heo-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, close);
            return;
        }

        showParameter.setFormId("heo_preoebpfile");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("enrollid", currentId);
        showParameter.setCustomParam("statusFlag", "true");
        showParameter.setCloseCallBack(new CloseCallBack(this, "callback_pageid"));
        // Assumes person info and its name exist; the name is added to the tab caption.
        DynamicObject personInfo = EnrollPersonInfoServiceHelper.getPersonInfo(Long.valueOf(currentId));
        String personName = personInfo.getLocaleString("name").getLocaleValue();
        showParameter.setCaption(ResManager.loadKDString("预入职档案", "OnBrdBillEditPlugin_9", "hr-heo-formplugin", new Object[0]) + " - " + personName);
        String pageId = formShowParameter.getPageId();
        IPageCache cache = getPageCache();
        // Recorded before the form is shown; closedCallBack removes it when the file tab closes.
        cache.put("pageId" + currentId, pageId);
        this.getView().showForm(showParameter);
    }

    /**
     * Only "callback_pageid" is handled here; it clears the open-file marker so "view" can open
     * the file again.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (StringUtils.equals(e.getActionId(), "callback_pageid")) {
            Object person = this.getView().getFormShowParameter().getCustomParam("person");
            if (person == null) {
                return;
            }
            String currentId = person.toString();
            IPageCache cache = getPageCache();
            cache.remove("pageId" + currentId);
        }
    }


    /**
     * Opens a read-only or status-driven child form in a container with the given value as the
     * "person" parameter, without caching its page id. These children are never saved through this
     * plugin.
     */
    private void setPamaterShow(String targetKey, String formId, Object value, IFormView iFormView) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setTargetKey(targetKey);
        formShowParameter.setFormId(formId);
        formShowParameter.setSendToClient(true);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setCustomParam("person", value);

        // For the upload page only, enroll status "-1" or "2" forces view status; every other
        // status leaves the default.
        if (HRStringUtils.equals("uploadfile", targetKey)) {
            String enrollStatus = EnrollPersonInfoServiceHelper.getEnrollStatus(Long.valueOf(value.toString()));
            if (HRStringUtils.equals(enrollStatus, "-1") || HRStringUtils.equals(enrollStatus, "2")) {
                formShowParameter.setStatus(OperationStatus.VIEW);
            }
        }
        iFormView.showForm(formShowParameter);
    }

    /**
     * Opens an editable section child bound to the person id as primary key, with the given
     * status, and caches its page id under the form id. A save later reads that id, so each reopen
     * replaces the previous entry.
     */
    private void setPamaterEdit(String targetKey, String formId, String personId, IFormView iFormView, OperationStatus status) {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.getOpenStyle().setTargetKey(targetKey);
        formShowParameter.setFormId(formId);
        formShowParameter.setSendToClient(true);
        Long id = Long.valueOf(personId);
        formShowParameter.setPkId(id);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setStatus(status);
        formShowParameter.getShowParameter().setCustomParam("person", id);
        String pageId = formShowParameter.getPageId();
        // Overwritten on every open, so the cache always points at the latest child page for this
        // form.
        getPageCache().put(formId, pageId);
        iFormView.showForm(formShowParameter);
    }

    /**
     * Builds the check parameters, runs the pre-entry check synchronously and redraws the side
     * bar. It returns null when the service throws; checkDataBeforeEntry relies on that.
     */
    private Map<String, Map<String, Object>> checkDataByPageKey(String pageKey) {
        Object person = this.getView().getFormShowParameter().getCustomParam("person");
        String pId = person.toString();
        Long personId = Long.valueOf(pId);

        OnBrdBillEditPageCache pageCache = this.getEnrollPageCache();
        // Both values come from getEnrollPageCache, which loads them from person info when
        // missing, so they are present unless the person record lacks them.
        Long hubuId = Long.valueOf(pageCache.get("org", String.class));
        Long enrollTypeId = Long.valueOf(pageCache.get("typeId", String.class));

        Map<String, Object> params = new HashMap(16);
        params.put("org", hubuId);
        params.put("typeId", enrollTypeId);
        params.put("personId", personId);
        params.put("segment", SegmentEnum.HANDLE.getName());
        Map<String, Object> dataMap = new HashMap(16);
        // The switch falls through on purpose. "heo_enrollhandlebill" adds both enrollment and
        // base info; "heo_billenrollinfo_show" stops after enrollment; "heo_billbaseinfo_show"
        // adds only base info; any other key leaves dataMap empty.
        switch (pageKey) {
            case "heo_enrollhandlebill":
            case "heo_billenrollinfo_show":
                DynamicObject enrollInfo = EnrollPersonInfoServiceHelper.getEnrollInfo(personId);
                DynamicObjectCollection objectCollection = new DynamicObjectCollection();
                objectCollection.add(enrollInfo);
                dataMap.put("heo_billenrollinfo_edit", objectCollection);
                if (HRStringUtils.equals("heo_billenrollinfo_show", pageKey)) {
                    break;
                }
            // Reached directly for the base-info key, or by falling through from the enrollment
            // case for the whole-bill key.
            case "heo_billbaseinfo_show":
                DynamicObject baseInfo = EnrollPersonInfoServiceHelper.getBaseInfo(personId);
                DynamicObjectCollection objectCollection1 = new DynamicObjectCollection();
                objectCollection1.add(baseInfo);
                dataMap.put("heo_billbaseinfo_edit", objectCollection1);
                if (HRStringUtils.equals("heo_billbaseinfo_show", pageKey)) {
                    break;
                }
            default:
        }

        params.put("dataMap", dataMap);
        IPreEntryValidateService preEntryValidateService = PreEntryValidateFactory.getPreEntryValidateService();
        Map<String, Map<String, Object>> handleCheckResult = null;
        try {
            handleCheckResult = preEntryValidateService.getHandleCheckResult(params);
        } catch (HEOValidateException e) {
            logger.error(e);
        }

        // The side bar is redrawn only for a real result, so a failed run leaves the previous side
        // bar in place.
        if (handleCheckResult == null) {
            return null;
        } else {
            updateSideBar(handleCheckResult);
            return handleCheckResult;
        }
    }

    /**
     * Builds the same parameter map as checkDataByPageKey, with the same fall-through rules, but
     * does not run the check; the result is given to CheckDataThread. The data is loaded on the
     * calling thread, before the background work starts.
     */
    private Map<String, Object> getCheckDataParams(String pageKey) {
        Object person = this.getView().getFormShowParameter().getCustomParam("person");
        String pId = person.toString();
        Long personId = Long.valueOf(pId);

        OnBrdBillEditPageCache pageCache = this.getEnrollPageCache();
        Long hubuId = Long.valueOf(pageCache.get("org", String.class));
        Long enrollTypeId = Long.valueOf(pageCache.get("typeId", String.class));

        Map<String, Object> params = new HashMap(16);
        params.put("org", hubuId);
        params.put("typeId", enrollTypeId);
        params.put("personId", personId);
        params.put("segment", SegmentEnum.HANDLE.getName());
        Map<String, Object> dataMap = new HashMap(16);
        switch (pageKey) {
            case "heo_enrollhandlebill":
            case "heo_billenrollinfo_show":
                DynamicObject enrollInfo = EnrollPersonInfoServiceHelper.getEnrollInfo(personId);
                DynamicObjectCollection objectCollection = new DynamicObjectCollection();
                objectCollection.add(enrollInfo);
                dataMap.put("heo_billenrollinfo_edit", objectCollection);
                if (HRStringUtils.equals("heo_billenrollinfo_show", pageKey)) {
                    break;
                }
            case "heo_billbaseinfo_show":
                DynamicObject baseInfo = EnrollPersonInfoServiceHelper.getBaseInfo(personId);
                DynamicObjectCollection objectCollection1 = new DynamicObjectCollection();
                objectCollection1.add(baseInfo);
                dataMap.put("heo_billbaseinfo_edit", objectCollection1);
                if (HRStringUtils.equals("heo_billbaseinfo_show", pageKey)) {
                    break;
                }
            default:
        }

        params.put("dataMap", dataMap);
        return params;
    }

    /**
     * Reloads the procedure-check form in the side container.
     */
    private void updateSideBar(Map<String, Map<String, Object>> handleCheckResult) {
        Object person = this.getView().getFormShowParameter().getCustomParam("person");
        String personId = person.toString();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setTargetKey("flexprocedurecheck");
        showParameter.setFormId("heo_procedurecheck");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setSendToClient(true);
        showParameter.setCustomParam("person", personId);

        String pageId = this.getView().getPageId();
        OnBrdBillEditPageCache pageCache = new OnBrdBillEditPageCache(pageId);
        // The result is put into a cache keyed by this view's page id, and then the form is shown.
        pageCache.put("checkresult", handleCheckResult);
        this.getView().showForm(showParameter);
    }

    /**
     * Fetches the attachment rows to draw. On a validation exception the empty list is kept, so
     * the panel is built with no rows.
     */
    private List<Map<String, Object>> queryAttachInfo() {
        IPreEntryValidateService preEntryValidateService = PreEntryValidateFactory.getPreEntryValidateService();
        Map<String, Object> map = new HashMap(16);
        Object person = this.getView().getFormShowParameter().getCustomParam("person");
        String personId = person.toString();
        map.put("personId", personId);
        OnBrdBillEditPageCache pageCache = this.getEnrollPageCache();
        map.put("org", pageCache.get("org", String.class));
        map.put("typeId", pageCache.get("typeId", String.class));
        // Uses the REGISTER segment, while the handle checks elsewhere use HANDLE; org and typeId
        // are passed as cached strings here, not as Longs.
        map.put("segment", SegmentEnum.REGISTER.getName());
        List<Map<String, Object>> attachInfoList = new ArrayList();
        try {
            attachInfoList = preEntryValidateService.getAttachCheckItem(map);
        } catch (HEOValidateException e) {
            logger.error(e);
        }
        return attachInfoList;
    }


    /**
     * Sends the new status for one attachment row and returns the collect id the service gives
     * back.
     */
    private long updateAttachCollStatus(Long attId, Long collectId, int status) {
        IPreEntryValidateService preEntryValidateService = PreEntryValidateFactory.getPreEntryValidateService();

        Map<String, Object> map = new HashMap(16);
        Object person = this.getView().getFormShowParameter().getCustomParam("person");
        String personId = person.toString();
        map.put("personId", Long.valueOf(personId));
        map.put("status", Integer.valueOf(status));
        map.put("attachTypeId", attId);
        map.put("id", collectId);

        long newCollectId = preEntryValidateService.updateAttachCollStatus(map);
        // Reruns the whole-bill check synchronously so the side bar shows the changed attachment
        // status at once.
        checkDataByPageKey("heo_enrollhandlebill");
        return newCollectId;
    }


    /**
     * Returns the cache for this view's page, filling "org" and "typeId" from the person's org and
     * onboarding type when either is missing. After the first call both are cached, and later
     * calls skip the lookup.
     */
    private OnBrdBillEditPageCache getEnrollPageCache() {
        String pageId = this.getView().getPageId();
        OnBrdBillEditPageCache pageCache = new OnBrdBillEditPageCache(pageId);
        Object person = this.getView().getFormShowParameter().getCustomParam("person");
        String personId = person.toString();
        String hrbuId = pageCache.get("org", String.class);
        String typeId = pageCache.get("typeId", String.class);
        // If only one of the two is missing, both are reloaded and overwritten.
        if (hrbuId == null || typeId == null) {
            DynamicObject personInfo = EnrollPersonInfoServiceHelper.getPersonInfo(Long.valueOf(personId));
            DynamicObject hrbu = (DynamicObject) personInfo.get("org");
            DynamicObject onbrdType = (DynamicObject) personInfo.get("onbrdtype");
            pageCache.put("org", hrbu.getString("id"));
            pageCache.put("typeId", onbrdType.getString("id"));
        }
        return pageCache;
    }


    /**
     * Builds the attachment panel as metadata with one row per attachment type. Each row has four
     * panels: icon and name (20%), original and copy counts (30%), remark (35%), and the check
     * mark with its label (15%). Every key ends with the row index, and the row's type id, collect
     * id and checked state are cached under that index for click().
     */
    private FlexPanelAp createAttachPanelAp() {
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey("enclosurecollection");
        // 附件采集
        panelAp.setName(new LocaleString(ResManager.loadKDString("入职附件采集", "OnBrdBillEditPlugin_10", "hr-heo-formplugin", new Object[0])));
        List<Map<String, Object>> attachInfoList = queryAttachInfo();
        String itemKey = "attachpanelap";
        String firstPanelKey = "attachfirstpanelap";
        String secondPanelKey = "attachsecondpanelap";
        String thirdPanelKey = "attachthirdpanelap";
        String vectorKey = "attachvectorap";
        String nameKey = "lblname";
        String orgNumKey = "lblorgnum";
        String orgIconKey = "lblorgIcon";
        String copyIconKey = "lblcopyIcon";
        String copyNumKey = "lblcopynum";
        String noteKey = "lblnote";

        OnBrdBillEditView onBrdBillEditView = new OnBrdBillEditView();
        int size = attachInfoList.size();
        // Index i ties the row together: row 0 uses "attachpanelap0", "imgverify0" and
        // "lblverify0", and the cache keys "attId0", "collectId0" and "imgverify0".
        for (int i = 0; i < size; i++) {
            Map<String, Object> attachInfoMap = attachInfoList.get(i);

            // The cache object is fetched again on each pass; the default icon is used when the
            // item's icon text is empty.
            OnBrdBillEditPageCache pageCache = this.getEnrollPageCache();
            // 图标
            String vector = HRStringUtils.isEmpty(attachInfoMap.get("icon").toString()) ? "/icons/pc/application/caigou_48_48.png" : attachInfoMap.get("icon").toString();
            // 名称
            String name = (String) attachInfoMap.get("attTypeName");
            String attTypeId = attachInfoMap.get("attTypeId").toString();
            // Kept as strings; click() turns them back into Longs for updateAttachCollStatus.
            pageCache.put(attIdKey + i, attTypeId);
            String collectId = attachInfoMap.get("id").toString();
            pageCache.put(collectIdKey + i, collectId);

            ImageAp imageAp = onBrdBillEditView.customImageAp(vectorKey + i, vector);
            LabelAp nameLabelAp = onBrdBillEditView.customLabelAp(nameKey + i, name + ":");
            nameLabelAp.setFontSize(14);
            FlexPanelAp firstPanelAp = new FlexPanelAp();
            firstPanelAp.setKey(firstPanelKey + i);
            firstPanelAp.setWidth(new LocaleString("20%"));
            firstPanelAp.setAlignItems("center");
            firstPanelAp.getItems().add(imageAp);
            firstPanelAp.getItems().add(nameLabelAp);
            // 原件数量
            String orgNum = attachInfoMap.get("actualNum").toString();
            // 复印件数量
            String copyNum = attachInfoMap.get("copyNum").toString();

            // Counts are shown as "X " followed by the number, e.g. "X 2".
            LabelAp orgNumLabelAp = onBrdBillEditView.customLabelAp(orgNumKey + i, "X " + orgNum);
            LabelAp orgIconLabelAp = onBrdBillEditView.customOrgLabelAp(orgIconKey + i);
            LabelAp copyNumLabelAp = onBrdBillEditView.customLabelAp(copyNumKey + i, "X " + copyNum);
            LabelAp copyIconLabelAp = onBrdBillEditView.customCopyLabelAp(copyIconKey + i);

            FlexPanelAp secondPanelAp = new FlexPanelAp();
            secondPanelAp.setKey(secondPanelKey + i);
            secondPanelAp.setWidth(new LocaleString("30%"));
            secondPanelAp.getItems().add(orgIconLabelAp);
            secondPanelAp.getItems().add(orgNumLabelAp);
            secondPanelAp.getItems().add(copyIconLabelAp);
            secondPanelAp.getItems().add(copyNumLabelAp);
            // 备注
            String remark = (String) attachInfoMap.get("remark");

            // The remark is appended as is, so a null remark prints as the text "null".
            LabelAp noteLabelAp = onBrdBillEditView.customLabelAp(noteKey + i, new LocaleString(ResManager.loadKDString("备注：", "OnBrdBillEditPlugin_11", "hr-heo-formplugin", new Object[0])) + remark);
            FlexPanelAp thirdPanelAp = new FlexPanelAp();
            thirdPanelAp.setKey(thirdPanelKey + i);
            thirdPanelAp.setWidth(new LocaleString("35%"));
            thirdPanelAp.getItems().add(noteLabelAp);

            // 采集验收状态
            boolean status = (Boolean) attachInfoMap.get("status");
            VectorAp verifyVectorAp;

            // The initial state is drawn as in click(): checked shows the checked icon in blue,
            // unchecked the unchecked icon in grey, and the same flag is cached for the first
            // toggle.
            if (status) {
                verifyVectorAp = onBrdBillEditView.customVerifyVectorAp(verifyVectorKey + i, XUANZHONG, "#5582F3");
                pageCache.put(verifyVectorKey + i, true);
            } else {
                verifyVectorAp = onBrdBillEditView.customVerifyVectorAp(verifyVectorKey + i, WEIXUANZHONG, "#CCCCCC");
                pageCache.put(verifyVectorKey + i, false);
            }
            // 已验收
            LabelAp verifyLabelAp = onBrdBillEditView.customLabelAp(verifyKey + i, (new LocaleString(ResManager.loadKDString("已验收", "OnBrdBillEditPlugin_12", "hr-heo-formplugin", new Object[0]))) + "");
            Style style = new Style();
            Padding padding = new Padding();
            padding.setBottom("15px");
            padding.setTop("15px");
            padding.setRight("20px");
            style.setPadding(padding);
            verifyLabelAp.setStyle(style);
            // Made clickable so the label works like the check mark; onGetControl attaches the
            // click listener for its key.
            verifyLabelAp.setClickable(true);

            FlexPanelAp fourthPanelAp = new FlexPanelAp();
            // This key is what click() uses to replace the whole status panel after a toggle.
            fourthPanelAp.setKey(fourthPanelKey + i);
            fourthPanelAp.setWidth(new LocaleString("15%"));
            fourthPanelAp.setAlignItems("center");
            fourthPanelAp.getItems().add(verifyVectorAp);
            fourthPanelAp.getItems().add(verifyLabelAp);


            // The row container comes from OnBrdBillEditView; the four panels are added in display
            // order.
            FlexPanelAp itemPanelAp = onBrdBillEditView.getItemFlexPanel(itemKey + i);
            itemPanelAp.getItems().add(firstPanelAp);
            itemPanelAp.getItems().add(secondPanelAp);
            itemPanelAp.getItems().add(thirdPanelAp);
            itemPanelAp.getItems().add(fourthPanelAp);

            panelAp.getItems().add(itemPanelAp);
        }

        return panelAp;
    }

    /**
     * 卡片入口选中 详细信息 tab
     */
    private void chooseTab() {
        // The parameter name "sorce" is read as spelled; only the value "card" switches to
        // tabpageap1.
        String source = (String) this.getView().getFormShowParameter().getCustomParam("sorce");
        if ("card".equals(source)) {
            Tab tab = (Tab) this.getControl("tabap");
            tab.activeTab("tabpageap1");
        }
    }

    private void setWorkRolePageEditable() {
        // 设置岗位信息是否可编辑
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("heo_onbrdbill");
        // A missing "person" parameter leaves personId null for the query below.
        Object pId = this.getView().getFormShowParameter().getCustomParam("person");
        Long personId = null;
        if (pId != null) {
            personId = Long.valueOf(pId.toString());
        }
        // Loads only the position field of the bill; if no bill is found, the role edit button is
        // left as it was.
        DynamicObject enrollInfo = serviceHelper.queryOne("aposition", personId);
        if (enrollInfo != null) {
            DynamicObject position = enrollInfo.getDynamicObject("aposition");
            // A bill with a position hides role editing. Without one, role editing is shown to a
            // user who may edit the page (setEditBtnsVisible) while the bill is in progress
            // (enroll status "1"), as hideBuzButton does for the other edit buttons.
            if (position != null) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"role_edit"});

            } else {
                this.getView().setVisible(PermissionUtil.hasEditPermission("heo_enrollhandlebill")
                        && "1".equals(EnrollPersonInfoServiceHelper.getEnrollStatus(personId)), new String[]{"role_edit"});
            }
        }
    }

    /**
     * Acts only on successful operations, so a failed confirm or end-entry opens nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 操作结果数据包获取
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // 判断是否执行成功
        if (operationResult != null && operationResult.isSuccess()) {
            // "confirmentry" runs the pre-entry checks and may open the confirm form; "endentry"
            // opens the break-up form. Other operations are ignored.
            switch (afterDoOperationEventArgs.getOperateKey()) {
                case "confirmentry":
                    checkDataBeforeEntry();
                    break;
                case "endentry":
                    openEndEntryPage();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Throws a business exception with the standard no-permission message. Thrown from itemClick,
     * it ends handling before any edit page is opened or buttons change.
     */
    private void checkModifyPerm() {
        // 权限校验,是否有角色可进行此操作
        boolean hasPerm = PermissionUtil.hasPermission("heo_enrollhandlebill", "4715a0df000000ac");
        if (!hasPerm) {
            throw new KDBizException(HRBaseUtils.getNoPermMsg());
        }
    }

    /**
     * 校验数据，点击基本信息页签的保存按钮时触发
     *
     * @param baseInfoFormView 弹出的表单视图
     * @return true：校验通过；false：校验失败
     */
    private boolean beforebaseInfoSaveCheck(IFormView baseInfoFormView) {
        // 获取页面模型
        IDataModel dataModel = baseInfoFormView.getModel();
        // 获取证件类型
        DynamicObject certfType = (DynamicObject) dataModel.getValue("certificatetype");
        // 数据实体
        DynamicObject dataEntity = dataModel.getDataEntity();
        // 证件号码
        Object idCardValue = dataModel.getValue("certificatenumber");
        // A null number stays null, and the empty check below then skips the ID validation.
        String idCard = idCardValue == null ? null : idCardValue.toString();
        //如果证件类型和证件号码都有值，那么需要先校验输入是否合规。
        if (certfType != null && !HRStringUtils.isEmpty(idCard)) {
            // The ID number is validated only when both type and number are filled; a type alone
            // or a number alone is not checked.
            boolean isValid = validate("validateIDCardHEO", new Object[]{dataEntity.getPkValue(),
                    certfType.getLong("id"), idCard});
            if (!isValid) {
                return false;
            }
        }
        // 人员id
        Object personId = dataEntity.getPkValue();
        // 手机号码
        String phone = (String) dataModel.getValue("mobile");
        // Phone and email are each validated only when filled, and a failure stops before the
        // later checks run.
        if (!HRStringUtils.isEmpty(phone)) {
            boolean isValid = validate("validatePhoneHEO", new Object[]{personId, phone});
            if (!isValid) {
                return false;
            }
        }
        // 邮箱
        String email = (String) dataModel.getValue("email");
        if (!HRStringUtils.isEmpty(email)) {
            boolean isValid = validate("validateEmailHEO", new Object[]{personId, email});
            if (!isValid) {
                return false;
            }
        }

        return true;
    }


    /**
     * @Description 通用校验方法，如果返回false为不通过，反之为通过
     */
    private boolean validate(String methodName, Object[] args) {
        // Calls the named method of the hers service. A null or empty reply counts as a pass. A
        // reply with isQuit "Y" shows its message as a tip and passes; any other isQuit value,
        // null included, shows the message as an error and fails.
        Map<String, Object> map = (Map) HRMServiceHelper.invokeHRService("hers", "IHERSService", methodName, args);
        if (map != null && !map.isEmpty()) {
            String isQuit = (String) map.get("isQuit");
            String msg = (String) map.get("msg");
            // Example: {isQuit: "Y", msg: m} shows m as a tip and returns true; {isQuit: "N", msg:
            // m} shows m as an error and returns false.
            if (!"Y".equals(isQuit)) {
                this.getView().showErrorNotification(msg);
                return false;
            } else {
                this.getView().showTipNotification(msg);
            }
        }
        return true;
    }


    /**
     * Handles the probation confirm box: on a Yes result the save is retried with the one-time
     * flag set. Any other result, and any other callback id, does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "probationperiod":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // Must be set before the retry, because beforeSaveCheck reads and clears it
                    // and skips the probation prompt only when it is "1".
                    this.getPageCache().put("iscallback", "1");
                    showSaveEnrollInfoPage("save");
                }
                break;
        }
    }

}

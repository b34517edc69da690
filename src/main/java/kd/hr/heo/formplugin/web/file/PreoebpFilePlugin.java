/*
 * Runs the pre-onboarding file page for one enrolment record. Binding sets which buttons show from
 * the enrolment status, then fills each information card with an embedded child form, or a
 * placeholder page when that card has no data. It also shows the check sidebar with its counters.
 * Edit buttons swap a card for an editable child form and keep its page id in the page cache; save
 * buttons find that child view by the cached id, run its operation, then re-run the register check
 * and reload the sidebar and card. Auditing re-runs the check and either marks the record for
 * resubmission or approves it in one transaction.
 */
package kd.hr.heo.formplugin.web.file;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.basedata.EnrollPersonInfoServiceHelper;
import kd.hr.heo.business.basedata.FootPrintRecodeServiceHelper;
import kd.hr.heo.business.dbquery.QueryEducationData;
import kd.hr.heo.business.dbquery.QueryPercreData;
import kd.hr.heo.business.dbquery.QueryPersonData;
import kd.hr.heo.business.dbquery.QuerySocialData;
import kd.hr.heo.business.factory.PreEntryValidateFactory;
import kd.hr.heo.business.file.dataservice.BankInfoServiceHelper;
import kd.hr.heo.business.file.dataservice.CareerExperienceServiceHelper;
import kd.hr.heo.business.file.dataservice.LaborContractServiceHelper;
import kd.hr.heo.business.file.dataservice.LanguagesServiceHelper;
import kd.hr.heo.business.file.dataservice.PersonFileSyncServiceHelper;
import kd.hr.heo.business.file.dataservice.PositionQualServiceHelper;
import kd.hr.heo.business.file.dataservice.PositionTitleServiceHelper;
import kd.hr.heo.business.file.dataservice.PreEntryFileDataServiceHelper;
import kd.hr.heo.business.file.dataservice.ProjectExperienceServiceHelper;
import kd.hr.heo.business.file.dataservice.TrainExpServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.business.register.dataservice.PreOEOPLogServiceHelper;
import kd.hr.heo.business.register.dataservice.PrepareEnrollServiceHelper;
import kd.hr.heo.business.stdonbrd.StdOnbrdServiceHelper;
import kd.hr.heo.business.validate.service.IPreEntryValidateService;
import kd.hr.heo.common.checkenum.CheckStatusEnum;
import kd.hr.heo.common.checkenum.SegmentEnum;
import kd.hr.heo.common.exception.HEOValidateException;
import kd.hr.heo.common.util.FileCheckMustInput;
import kd.hr.heo.common.util.ResultPageUtil;
import kd.hr.heo.formplugin.web.util.PageEmbedUtils;

/**
 * State shared between handlers lives in two caches. This page's cache maps keys such as
 * "personInfoPageId", "workPageId" or "bankId" to the page ids of embedded child forms. A cache
 * keyed by the enrolment id holds the org and onboarding-type ids that every check call needs.
 */
public class PreoebpFilePlugin extends AbstractFormPlugin {
    // 基础信息修改/保存按钮
    private static final String BTN_PERMODIFY = "btnpermodify";
    /**
     * Save and close buttons start hidden and are shown only while the basic-info card is in edit
     * mode; showPersonInfoUpdate, savePersonInfo and closePersonInfo swap them with BTN_PERMODIFY.
     */
    private static final String BTN_PERSAVE = "btnpersave";
    private static final String BTN_PERCLOSE = "btnperclose";
    // 个人地区信息修改/保存按钮
    private static final String BTN_PERREGIONMODIFY = "btnperregionmodify";
    /**
     * Same edit-mode pairing as the basic-info buttons, driven by perregionUpdate, savePerregion
     * and closePerregion.
     */
    private static final String BTN_PERREGIONSAVE = "btnperregionsave";
    private static final String BTN_PERREGIONCLOSE = "btnperregionclose";
    // 个人证件修改/保存按钮
    private static final String BTN_PERCREMODIFY = "btnpercremodify";
    /**
     * Edit-mode pair for the credential card, swapped by showPercreUpdate, savePercre and
     * closePercre.
     */
    private static final String BTN_PERCRESAVE = "btnpercresave";
    private static final String BTN_PERCRECLOSE = "btnpercreclose";

    /**
     * Social-relation buttons: the add button opens an update form and shows save/close;
     * saveSocial and closeSocial restore the add button.
     */
    private static final String BTN_SOCIALADD = "btnsocialadd";
    private static final String BTN_SOCIALSAVE = "btnsocialsave";
    private static final String BTN_SOCIALCLOSE = "btnsocialclose";

    /**
     * Education-experience buttons, toggled the same way by addEducationExp, saveEducationExp and
     * closeEducationExp.
     */
    private static final String BTN_EDUADD = "btneduadd";
    private static final String BTN_EDUSAVE = "btnedusave";
    private static final String BTN_EDUCLOSE = "btneduclose";


    /**
     * Toolbar item keys for opening the work and project cards in edit mode; they are hidden while
     * the card is being edited and shown again after a successful save or a cancel.
     */
    private static final String BTN_EDITWORK = "bar_editwork";
    private static final String BTN_EDITPROJECTEXP = "bar_editprojectexp";
    /**
     * Action ids for close callbacks. addCard, addSocial and addEducationExp set them when opening
     * a child form, and closedCallBack switches on them to pick the card to reload. They are final
     * and set from constants, so they are constant variables and are accepted as switch case
     * labels even though they are not static.
     */
    private final String FRESH_WORK = "freshwork";
    private final String FRESH_SOCIAL = "freshsocial";
    private final String FRESH_PROJECT = "freshproject";
    private final String FRESH_EDUCATION = "fresheducation";
    /**
     * Attached by showEmbedPage whenever a check result is passed to a child form. When that child
     * closes, closedCallBack recomputes the counters and reloads the sidebar.
     */
    private final String CHECK_RESULT_SIDEBAR = "checkResultSidebar";
    private final String FRESH_LANG = "freshlang";
    private final String FRESH_TRAIN = "freshtrain";
    private final String FRESH_TITLE = "freshtitle";
    private final String FRESH_QUAL = "freshqual";
    private final String FRESH_BANK = "freshbank";

    /**
     * Used for recoverable failures throughout: IO and validation exceptions are logged and the
     * handler carries on, or returns, without telling the user.
     */
    private static final Log logger = LogFactory.getLog(PreoebpFilePlugin.class);

    /**
     * Only "lblcheckagain" is registered for plain clicks in registerListener. It re-runs the
     * register check and redraws the counters, sidebar and operation log.
     */
    @Override
    public void click(EventObject evt) {

        Control source = (Control) evt.getSource();
        String key = source.getKey();

        // The id is resolved before the key test, so any click on this page throws
        // IllegalStateException when neither custom parameter yields an id.
        String onbrdId = this.getOnbrdId();
        if (key.equals("lblcheckagain")) {
            // If the validation service throws, checkDataByPageKey returns null; refreshSidebar
            // then shows the sidebar without a check result and without its close callback.
            Map<String, Map<String, Object>> handleCheckResult = this.checkDataByPageKey("heo_reoebpFile", Long.valueOf(onbrdId));
            try {
                this.refreshSidebar(onbrdId, handleCheckResult);
            } catch (IOException e) {
                logger.error(e);
            } catch (HEOValidateException e) {
                logger.error(e);
            }
        }
    }

    /**
     * Reads the enrolment id from "enrollid". Otherwise it takes the first element of the JSON
     * array in "selectedRowIds"; a parse failure is logged, and an empty id is rejected.
     */
    private String getOnbrdId() {
        // Starting from the empty string means every failed lookup ends in the emptiness check
        // below instead of returning null.
        String onbrdId = "";

        if (this.getView().getFormShowParameter().getCustomParam("enrollid") == null) {
            try {
                // The parameter is a JSON array text; only its first element is used, so for a
                // multi-row selection the other ids are ignored. An empty array throws inside the
                // try and is logged like a parse failure.
                Object[] onbrdIds = HRJSONUtils.cast((String) this.getView().getFormShowParameter().getCustomParam("selectedRowIds"), Object[].class);
                onbrdId = String.valueOf(onbrdIds[0]);
            } catch (Exception e) {
                logger.error(e);
            }

        } else {
            onbrdId = (String) this.getView().getFormShowParameter().getCustomParam("enrollid");

        }

        if (HRStringUtils.isEmpty(onbrdId))
            throw new IllegalStateException("enrollid is empty");

        return onbrdId;
    }

    /**
     * Item clicks from the listed toolbars go to itemClick; the label goes to click. A toolbar
     * missing from these lists never reaches either handler.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("inquiretoolbarap", "appraisaltoolbarap",
                "langtoolbar", "traintoolbar", "titletoolbar", "qualtoolbar", "banktoolbar");
        this.addItemClickListeners("toolbarap", "personinfobarap", "percrebarap", "socialbarap",
                "perregionbarap", "eduexpbarap");
        this.addClickListeners("lblcheckagain");
    }

    /**
     * Runs before data binding so every card starts in view mode: all save/cancel items are hidden
     * first, and only the edit/add items depend on the enrolment status.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getView().setVisible(Boolean.FALSE, "bar_canwork",
                "bar_savework", "bar_canprojectexp", "bar_saveprojectexp");
        this.getView().setVisible(Boolean.FALSE, "bar_canlanguage",
                "bar_savelanguage", "bar_cantrainexp", "bar_savetrainexp");
        this.getView().setVisible(Boolean.FALSE, "bar_cancertitle",
                "bar_savetitle", "bar_cancerqual", "bar_savequal");
        this.getView().setVisible(Boolean.FALSE, "bar_cancerbank",
                "bar_savebank");
        this.getView().setVisible(Boolean.FALSE, "btnpersave",
                "btnperclose", "btnperregionsave", "btnperregionclose");
        this.getView().setVisible(Boolean.FALSE, "btnpercresave",
                "btnpercreclose", "btnsocialsave", "btnsocialclose");

        this.getView().setVisible(Boolean.FALSE, "btnedusave", "btneduclose");

        // Throws IllegalStateException when no enrolment id can be resolved, which stops the page
        // from binding.
        String onbrdId = this.getOnbrdId();

        // The pre-enrolment record is dereferenced directly below, so binding needs it to exist
        // for this id.
        DynamicObject preEnroll = PreEnrollServiceHelper.getPreEenrollInfo(Long.parseLong(onbrdId));
        // Editing is offered only when enrollstatus is the string "1". bar_audit is in the same
        // lists, so its visibility first follows this status and may then be narrowed by the check
        // below.
        if ("1".equals(preEnroll.getString("enrollstatus"))) {
            this.getView().setVisible(Boolean.TRUE, "btnpermodify",
                    "btnpercremodify", "btnsocialadd", "btneduadd");
            this.getView().setVisible(Boolean.TRUE, "btnperregionmodify", "bar_addbank", "bar_audit");
        } else {
            this.getView().setVisible(Boolean.FALSE, "btnpermodify",
                    "btnpercremodify", "btnsocialadd", "btneduadd");
            this.getView().setVisible(Boolean.FALSE, "btnperregionmodify", "bar_addbank", "bar_audit");
        }

        // Any non-empty statusFlag value hides the audit item, whatever its content; isHiddenAudit
        // adds the case where the pre-enrolment status id is "1060".
        Object statusFlag = this.getView().getFormShowParameter().getCustomParam("statusFlag");

        // 带有statusFlag参数或已审核(1060)时隐藏审核按钮
        if (!ObjectUtils.isEmpty(statusFlag) || isHiddenAudit(preEnroll.getString("preenrollstatus.preenrollstatusid"))) {
            this.getView().setVisible(Boolean.FALSE, "bar_audit");
        }

        // The custom control receives the two flex keys plus the current time in milliseconds. The
        // timestamp makes the payload differ on each call; refreshSidebar sends the same shape
        // after every check.
        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap");
        Map<String, Object> data = new HashMap<>();
        List<String> flexList = new ArrayList<String>();
        flexList.add("reminderflex");
        flexList.add("flexregistercheck");
        data.put("flexList", flexList);
        data.put("data", System.currentTimeMillis());

        customcontrol.setData(data);

    }


    /**
     * Runs the register check once and reuses the result for the sidebar. It then fills the
     * counters, header card and each information card. Every embed sits in one try, so an
     * IOException or validation failure stops all the cards after it from loading; the error is
     * only logged.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String onbrdId = this.getOnbrdId();
        Map<String, Map<String, Object>> handleCheckResult =
                this.checkDataByPageKey("heo_reoebpFile", Long.valueOf(onbrdId));
        try {
            // 统计数据
            Map<String, Integer> countMap = this.checkItemCount(onbrdId);
            this.showCountValue(countMap);

            this.showEneollBaseInfo("heo_enrollbillhead_show", "flexenrollinfocard", Long.valueOf(onbrdId));
            // 可编辑嵌套页面
            // 基本信息
            this.showEmbedPage("heo_personinfo_view", "personinfopanelap",
                    Long.valueOf(onbrdId), null, "personInfoPageId");
            // 个人地区信息
            this.showEmbedPage("heo_perregion_view", "perregionpanelap",
                    Long.valueOf(onbrdId), null);
            // 个人证件
            this.showEmbedPage("heo_percre_view", "percrepanelap",
                    Long.valueOf(onbrdId), null);
            // 联系信息
            this.showEmbedPage("heo_contact_view", "contactpanelap",
                    Long.valueOf(onbrdId), null);
            // 工作经历

            if (ObjectUtils.isEmpty(CareerExperienceServiceHelper.getAllDataByEnrollId(Long.parseLong(onbrdId)))) {
                this.showEmbedPage("heo_nullpage", "carrerexppanelap",
                        Long.valueOf(onbrdId), null);
            } else {
                this.showEmbedPage("heo_carrerexp_view", "carrerexppanelap",
                        Long.valueOf(onbrdId), null);
            }

            // 项目经历

            if (ObjectUtils.isEmpty(ProjectExperienceServiceHelper.getAllDataByEnrollId(Long.parseLong(onbrdId)))) {
                this.showEmbedPage("heo_nullpage", "projectexppanelap",
                        Long.valueOf(onbrdId), null);
            } else {
                this.showEmbedPage("heo_projectexp_view", "projectexppanelap",
                        Long.valueOf(onbrdId), null);
            }
            // 家庭社会关系

            if (ObjectUtils.isEmpty(QuerySocialData.getAllDataByEnrollId(Long.parseLong(onbrdId)))) {
                this.showEmbedPage("heo_nullpage", "socialrelpanelap",
                        Long.valueOf(onbrdId), null);
            } else {
                this.showEmbedPage("heo_socialrel_view", "socialrelpanelap",
                        Long.valueOf(Long.parseLong(onbrdId)), null);
            }

            // 教育经历

            if (ObjectUtils.isEmpty(QueryEducationData.getAllDataByEnrollId(Long.parseLong(onbrdId)))) {
                this.showEmbedPage("heo_nullpage", "educationexppanelap",
                        Long.valueOf(onbrdId), null);
            } else {
                this.showEmbedPage("heo_educationexp_view", "educationexppanelap",
                        Long.valueOf(onbrdId), null);
            }

            // 语言能力

            if (ObjectUtils.isEmpty(LanguagesServiceHelper.getAllDataByEnrollId(Long.parseLong(onbrdId)))) {
                this.showEmbedPage("heo_nullpage", "languagepanel",
                        Long.valueOf(onbrdId), null);
            } else {
                this.showEmbedPage("heo_languages_view", "languagepanel",
                        Long.valueOf(onbrdId), null);
            }

            // 培训经历

            if (ObjectUtils.isEmpty(TrainExpServiceHelper.getAllDataByEnrollId(Long.parseLong(onbrdId)))) {
                this.showEmbedPage("heo_nullpage", "trainpanel",
                        Long.valueOf(onbrdId), null);
            } else {
                this.showEmbedPage("heo_trainexp_view", "trainpanel",
                        Long.valueOf(onbrdId), null);
            }

            // 职称

            if (ObjectUtils.isEmpty(PositionTitleServiceHelper.getAllDataByEnrollId(Long.parseLong(onbrdId)))) {
                this.showEmbedPage("heo_nullpage", "positiontitlepanel",
                        Long.valueOf(onbrdId), null);
            } else {
                this.showEmbedPage("heo_preprotitle_view", "positiontitlepanel",
                        Long.valueOf(onbrdId), null);
            }

            // 职业资格

            if (ObjectUtils.isEmpty(PositionQualServiceHelper.getAllDataByEnrollId(Long.parseLong(onbrdId)))) {
                this.showEmbedPage("heo_nullpage", "qualpanel",
                        Long.valueOf(onbrdId), null);
            } else {
                this.showEmbedPage("heo_preocpqual_view", "qualpanel",
                        Long.valueOf(onbrdId), null);
            }

            // 银行卡

            if (ObjectUtils.isEmpty(BankInfoServiceHelper.getAllDataByEnrollId(Long.parseLong(onbrdId)))) {
                this.showEmbedPage("heo_nullpage", "bankpanel",
                        Long.valueOf(onbrdId), null);
            } else {
                this.showEmbedPage("heo_bankcard_view", "bankpanel",
                        Long.valueOf(onbrdId), null);
            }

            // Attachments use their own show method, which passes an edit flag based on the
            // enrolment status instead of a check result.
            this.showAttachmentPage("heo_attachment_update", "attachmentpanel",
                    Long.valueOf(onbrdId));

            // Only the sidebar gets the check result; showEmbedPage stores it in this page's cache
            // for that form and attaches the sidebar close callback.
            this.showEmbedPage("heo_registercheck", "flexregistercheck", Long.valueOf(onbrdId), handleCheckResult);
            this.showEmbedPage("heo_operationlog", "flexoperationlog", Long.valueOf(onbrdId), null);

        } catch (IOException e1) {
            logger.error(e1);
        } catch (HEOValidateException e1) {
            logger.error(e1);
        }
        // Re-reads only the raw "enrollid" parameter. When the page was opened with
        // "selectedRowIds" instead, this is null and the status and work-experience handling below
        // is skipped.
        onbrdId = (String) this.getView().getFormShowParameter().getCustomParam("enrollid");

        if (onbrdId != null) {
            // The status is read here through PrepareEnrollServiceHelper, not from the
            // pre-enrolment record used in beforeBindData. When it is not "1", this list also
            // hides the card edit items that beforeBindData leaves alone, such as bar_editwork and
            // bar_addtitle.
            String enrollStatus = PrepareEnrollServiceHelper.getDataById(Long.parseLong(onbrdId), "enrollstatus").getString("enrollstatus");
            if (!"1".equals(enrollStatus)) {
                this.getView().setVisible(Boolean.FALSE, "bar_audit",
                        "btnsocialadd", "btneduadd","bar_editwork",
                        "bar_editprojectexp","bar_addtrainexp","bar_editlanguage","bar_addtitle",
                        "bar_addqual","btnpermodify",
                        "btnperregionmodify", "btnpercremodify");
            }

            // The work-experience section is collapsed when the person's isworkexp flag is false
            // and expanded otherwise; the person record must exist for this id.
            DynamicObject personInfo = QueryPersonData.queryPernontsprop(Long.valueOf(onbrdId));

            Container advcarrerexp = (Container) this.getControl("advcarrerexp");
            if (personInfo.getBoolean("isworkexp") == false) {
                advcarrerexp.setCollapse(true);
            } else {
                advcarrerexp.setCollapse(false);
            }
        }
    }

    /**
     * Dispatches toolbar items by key. Card items follow one cycle: an add/edit item opens an
     * update form in the card's panel and shows save/cancel; save calls saveCard and swaps the
     * items back only on success; cancel reloads the view or placeholder.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String onbrdId = "";
        String clkKey = evt.getItemKey();
        // Same lookup as getOnbrdId but without its empty-id check. An empty id makes the
        // Long.valueOf calls below throw NumberFormatException.
        if (this.getView().getFormShowParameter().getCustomParam("enrollid") == null) {
            try {
                Object[] onbrdIds = HRJSONUtils.cast(

                        (String) this.getView().getFormShowParameter().getCustomParam("selectedRowIds"),
                        Object[].class);
                onbrdId = String.valueOf(onbrdIds[0]);
            } catch (Exception e1) {
                logger.error(e1);
            }
        } else {
            onbrdId = (String) this.getView().getFormShowParameter().getCustomParam("enrollid");
        }

        switch (clkKey) {
            // 基本信息
            case BTN_PERMODIFY:
                this.showPersonInfoUpdate(Long.valueOf(onbrdId));
                break;
            case BTN_PERSAVE:
                // savePersonInfo validates the child form's values before saving and returns
                // early, leaving edit mode on, when a check fails.
                this.savePersonInfo(Long.valueOf(onbrdId));
                break;
            case BTN_PERCLOSE:
                this.closePersonInfo(Long.valueOf(onbrdId));
                break;
            // 个人地区信息
            case BTN_PERREGIONMODIFY:
                this.perregionUpdate(Long.valueOf(onbrdId));
                break;
            case BTN_PERREGIONSAVE:
                this.savePerregion(Long.valueOf(onbrdId));
                break;
            case BTN_PERREGIONCLOSE:
                this.closePerregion(Long.valueOf(onbrdId));
                break;
            // 个人证件
            case BTN_PERCREMODIFY:
                this.showPercreUpdate(Long.valueOf(onbrdId));
                break;
            case BTN_PERCRESAVE:
                this.savePercre(Long.valueOf(onbrdId));
                break;
            case BTN_PERCRECLOSE:
                this.closePercre(Long.valueOf(onbrdId));
                break;
            // 家庭社会关系
            case BTN_SOCIALADD:
                this.addSocial(Long.valueOf(onbrdId));
                break;
            case BTN_SOCIALSAVE:
                this.saveSocial(Long.valueOf(onbrdId));
                break;
            case BTN_SOCIALCLOSE:
                this.closeSocial(Long.valueOf(onbrdId));
                break;
            // 教育经历
            case BTN_EDUADD:
                this.addEducationExp(Long.valueOf(onbrdId));
                break;
            case BTN_EDUSAVE:
                this.saveEducationExp(Long.valueOf(onbrdId));
                break;
            case BTN_EDUCLOSE:
                this.closeEducationExp(Long.valueOf(onbrdId));
                break;
            // 工作经历
            case "bar_canwork":
                // 取消工作经历
                this.cancerWork(
                        Long.valueOf(onbrdId));
                break;
            // 语言能力
            case "bar_canlanguage":
                // 取消语言能力
                this.cancerLang(
                        Long.valueOf(onbrdId));
                break;

            // The page-cache key passed to saveCard must match the key addCard used when it opened
            // the form, here "workPageId" from the bar_editwork case. A different key would look
            // up a missing or wrong child view.
            case "bar_savework":
                // 保存工作经历
                boolean isSaveWork = this.saveCard(Long.parseLong(onbrdId), "workPageId",
                        "carrerexppanelap", "heo_carrerexp_view");
                // When saveCard returns false, the save/cancel items stay visible so the user can
                // correct the form and save again.
                if (isSaveWork) {
                    this.getView().setVisible(Boolean.TRUE, BTN_EDITWORK);
                    this.getView().setVisible(Boolean.FALSE, "bar_canwork", "bar_savework");
                }
                break;
            case "bar_canprojectexp":
                // 取消项目经历
                this.canProj(
                        Long.valueOf(onbrdId));
                break;

            case "bar_saveprojectexp":
                // 保存项目经历
                boolean isSaveProj = this.saveCard(Long.parseLong(onbrdId), "projectPageId",
                        "projectexppanelap", "heo_projectexp_view");
                if (isSaveProj) {
                    this.getView().setVisible(Boolean.TRUE, BTN_EDITPROJECTEXP);
                    this.getView().setVisible(Boolean.FALSE, "bar_saveprojectexp", "bar_canprojectexp");
                }
                break;
            case "bar_savelanguage":
                // 保存语言能力
                boolean isSavedLang = this.saveCard(Long.parseLong(onbrdId), "langId",
                        "languagepanel", "heo_languages_view");
                if (isSavedLang) {
                    this.getView().setVisible(Boolean.TRUE, "bar_editlanguage");
                    this.getView().setVisible(Boolean.FALSE, "bar_canlanguage", "bar_savelanguage");
                }
                break;

            case "bar_savetrainexp":
                // 保存培训经历
                boolean isSavedTrain = this.saveCard(Long.parseLong(onbrdId), "trainId",
                        "trainpanel", "heo_trainexp_view");
                if (isSavedTrain) {
                    this.getView().setVisible(Boolean.TRUE, "bar_addtrainexp");
                    this.getView().setVisible(Boolean.FALSE, "bar_cantrainexp", "bar_savetrainexp");
                }
                break;

            // Opens the career update form in the work panel. When that form closes, FRESH_WORK
            // makes closedCallBack reload the career view. The form's page id is stored under
            // "workPageId" for the save case.
            case "bar_editwork":
                // 工作经历编辑
                this.addCard(Long.valueOf(onbrdId), "heo_careerexp_update",
                        "carrerexppanelap", FRESH_WORK, "workPageId");
                this.getView().setVisible(Boolean.TRUE, "bar_savework", "bar_canwork");
                this.getView().setVisible(Boolean.FALSE, BTN_EDITWORK);
                break;
            case "bar_editprojectexp":
                // 项目经历修改
                this.addCard(Long.valueOf(onbrdId), "heo_projectexp_update",
                        "projectexppanelap", FRESH_PROJECT, "projectPageId");
                this.getView().setVisible(Boolean.TRUE, "bar_saveprojectexp", "bar_canprojectexp");
                this.getView().setVisible(Boolean.FALSE, BTN_EDITPROJECTEXP);
                break;
            // The audit receives the id as a string; auditFileInfo converts it where services need
            // a Long.
            case "bar_audit":
                this.auditFileInfo(onbrdId);
                break;
            case "bar_editlanguage":
                // 语言能力修改
                this.addCard(Long.valueOf(onbrdId), "heo_languages_update",
                        "languagepanel", FRESH_LANG, "langId");
                this.getView().setVisible(Boolean.TRUE, "bar_savelanguage", "bar_canlanguage");
                this.getView().setVisible(Boolean.FALSE, "bar_editlanguage");
                break;

            case "bar_addtrainexp":
                // 培训经历修改
                this.addCard(Long.valueOf(onbrdId), "heo_trainexp_update",
                        "trainpanel", FRESH_TRAIN, "trainId");
                this.getView().setVisible(Boolean.TRUE, "bar_cantrainexp", "bar_savetrainexp");
                this.getView().setVisible(Boolean.FALSE, "bar_addtrainexp");
                break;
            case "btn_fresh":
                // 刷新
                this.getView().updateView();
                break;
            // Unlike the other cancel handlers, closeTrain takes the view form and panel as
            // arguments; it also hides the train save/cancel items in both branches.
            case "bar_cantrainexp":
                this.closeTrain(
                        Long.valueOf(onbrdId), "heo_trainexp_view", "trainpanel");
                break;
            case "bar_addtitle":
                // 新增职称
                this.addCard(Long.valueOf(onbrdId), "heo_preprotitle_update",
                        "positiontitlepanel", FRESH_TITLE, "titleId");

                this.getView().setVisible(Boolean.TRUE, "bar_cancertitle", "bar_savetitle");
                this.getView().setVisible(Boolean.FALSE, "bar_addtitle");
                break;

            case "bar_savetitle":
                // 保存职称
                boolean isSaveTitle = this.saveCard(Long.parseLong(onbrdId), "titleId",
                        "positiontitlepanel", "heo_preprotitle_view");
                if (isSaveTitle) {
                    this.getView().setVisible(Boolean.FALSE, "bar_cancertitle", "bar_savetitle");
                    this.getView().setVisible(Boolean.TRUE, "bar_addtitle");
                }

                break;
            case "bar_cancertitle":
                // 取消职称
                this.closeTitle(
                        Long.valueOf(onbrdId));
                break;

            case "bar_addqual":
                // 新增职业资格
                this.addCard(Long.valueOf(onbrdId), "heo_preocpqual_update",
                        "qualpanel", FRESH_QUAL, "qualId");

                this.getView().setVisible(Boolean.TRUE, "bar_cancerqual", "bar_savequal");
                this.getView().setVisible(Boolean.FALSE, "bar_addqual");
                break;
            // The qualification save returns nothing; saveQualCard swaps the qualification items
            // itself, and only after a successful save.
            case "bar_savequal":
                // 保存职业资格
                this.saveQualCard(Long.parseLong(onbrdId), "qualId",
                        "qualpanel", "heo_preocpqual_view");
                break;
            case "bar_cancerqual":
                // 取消职业资格
                this.closeQual(
                        Long.valueOf(onbrdId));
                break;

            case "bar_addbank":
                // 新增银行卡
                this.addCard(Long.valueOf(onbrdId), "heo_bankcard_update",
                        "bankpanel", FRESH_BANK, "bankId");
                this.getView().setVisible(Boolean.TRUE, "bar_savebank", "bar_cancerbank");
                this.getView().setVisible(Boolean.FALSE, "bar_addbank");
                break;
            case "bar_savebank":
                // 保存银行卡
                boolean isSaveBank = this.saveCard(Long.parseLong(onbrdId), "bankId",
                        "bankpanel", "heo_bankcard_view");
                if (isSaveBank) {
                    this.getView().setVisible(Boolean.TRUE, "bar_addbank");
                    this.getView().setVisible(Boolean.FALSE, "bar_savebank", "bar_cancerbank");
                }
                break;

            case "bar_cancerbank":

                // 取消银行卡
                this.closeBank(Long.valueOf(onbrdId));
                break;
            default:
                break;
        }

    }

    /**
     * Leaves bank edit mode by reloading the panel from current data. With no bank records it
     * embeds the placeholder and hides only bar_addbank; save and cancel keep their current
     * visibility in that branch. With records it restores the view and the add item.
     */
    private void closeBank(Long onbrdId) {

        try {
            if (ObjectUtils.isEmpty(BankInfoServiceHelper.getAllDataByEnrollId(onbrdId.longValue()))) {
                this.showEmbedPage("heo_nullpage", "bankpanel",
                        onbrdId, null);
                this.getView().setVisible(Boolean.FALSE, "bar_addbank");
            } else {
                this.showEmbedPage("heo_bankcard_view", "bankpanel",
                        onbrdId, null);
                this.getView().setVisible(Boolean.FALSE, "bar_cancerbank", "bar_savebank");
                this.getView().setVisible(Boolean.TRUE, "bar_addbank");
            }
        } catch (IOException e) {
            logger.error(e);
        }

    }

    /**
     * Same choice as closeBank for qualifications: the placeholder when no records exist,
     * otherwise the qualification view with the add item shown and save/cancel hidden.
     */
    private void closeQual(Long onbrdId) {

        try {
            if (ObjectUtils.isEmpty(PositionQualServiceHelper.getAllDataByEnrollId(onbrdId.longValue()))) {
                this.showEmbedPage("heo_nullpage", "qualpanel",
                        onbrdId, null);
                this.getView().setVisible(Boolean.FALSE, "bar_addqual");

            } else {
                this.showEmbedPage("heo_preocpqual_view", "qualpanel",
                        onbrdId, null);
                this.getView().setVisible(Boolean.FALSE, "bar_cancerqual", "bar_savequal");
                this.getView().setVisible(Boolean.TRUE, "bar_addqual");
            }
        } catch (IOException e) {
            logger.error(e);
        }

    }


    /**
     * Reloads the title panel. With no title records only bar_addtitle is hidden; with records the
     * view returns, bar_addtitle shows, and the cancel and save items are hidden.
     */
    private void closeTitle(Long onbrdId) {

        try {
            if (ObjectUtils.isEmpty(PositionTitleServiceHelper.getAllDataByEnrollId(onbrdId.longValue()))) {
                this.showEmbedPage("heo_nullpage", "positiontitlepanel",
                        onbrdId, null);
                this.getView().setVisible(Boolean.FALSE, "bar_addtitle");

            } else {
                this.showEmbedPage("heo_preprotitle_view", "positiontitlepanel",
                        onbrdId, null);
                this.getView().setVisible(Boolean.TRUE, "bar_addtitle");
                this.getView().setVisible(Boolean.FALSE, "bar_cancertitle", "bar_savetitle");
            }
        } catch (IOException e) {
            logger.error(e);
        }

    }

    /**
     * Cancel for the language card. The data check decides between the placeholder and the
     * language view; only the non-empty branch hides the language save and cancel items.
     */
    private void cancerLang(Long onbrdId) {
        try {
            if (ObjectUtils.isEmpty(LanguagesServiceHelper.getAllDataByEnrollId(onbrdId.longValue()))) {
                this.showEmbedPage("heo_nullpage", "languagepanel",
                        onbrdId, null);
                this.getView().setVisible(Boolean.FALSE, "bar_editlanguage");

            } else {
                this.showEmbedPage("heo_languages_view", "languagepanel",
                        onbrdId, null);
                this.getView().setVisible(Boolean.TRUE, "bar_editlanguage");
                this.getView().setVisible(Boolean.FALSE, "bar_canlanguage", "bar_savelanguage");
            }
        } catch (IOException e) {
            logger.error(e);
        }
    }

    /**
     * Cancel for the project card. It reloads the project panel and, when records exist, shows the
     * edit item and hides save and cancel one item at a time.
     */
    private void canProj(Long onbrdId) {
        try {
            if (ObjectUtils.isEmpty(ProjectExperienceServiceHelper.getAllDataByEnrollId(onbrdId.longValue()))) {
                this.showEmbedPage("heo_nullpage", "projectexppanelap",
                        onbrdId, null);
                this.getView().setVisible(Boolean.FALSE, BTN_EDITPROJECTEXP);

            } else {
                this.showEmbedPage("heo_projectexp_view", "projectexppanelap",
                        onbrdId, null);
                this.getView().setVisible(Boolean.TRUE, BTN_EDITPROJECTEXP);
                this.getView().setVisible(Boolean.FALSE, "bar_canprojectexp");
                this.getView().setVisible(Boolean.FALSE, "bar_saveprojectexp");
            }
        } catch (IOException e) {
            logger.error(e);
        }

    }

    /**
     * Cancel for the work card; mirrors canProj using the career data helper and the work panel
     * and items.
     */
    private void cancerWork(Long onbrdId) {
        try {
            if (ObjectUtils.isEmpty(CareerExperienceServiceHelper.getAllDataByEnrollId(onbrdId.longValue()))) {
                this.showEmbedPage("heo_nullpage", "carrerexppanelap",
                        onbrdId, null);
                this.getView().setVisible(Boolean.FALSE, BTN_EDITWORK);

            } else {
                this.showEmbedPage("heo_carrerexp_view", "carrerexppanelap",
                        onbrdId, null);
                this.getView().setVisible(Boolean.TRUE, BTN_EDITWORK);
                this.getView().setVisible(Boolean.FALSE, "bar_canwork");
                this.getView().setVisible(Boolean.FALSE, "bar_savework");
            }
        } catch (IOException e) {
            logger.error(e);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer to "sendregister" opens the invite form. Other callback ids and other
        // answers do nothing beyond the base handler.
        super.confirmCallBack(messageBoxClosedEvent);
        // 重新发送登记邀约 (asked by AuditFileShowPage.showFailInvitePage on this page)
        if ("sendregister".equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("heo_sendcollinvite");
            try {
                // repeatingIds is a JSON array holding this one enrolment id. If serialising
                // fails, the error is logged and the form still opens without the parameter; an
                // unresolvable id throws from getOnbrdId.
                showParameter.setCustomParam("repeatingIds", HRJSONUtils.toString(new Object[]{Long.valueOf(this.getOnbrdId())}));
            } catch (IOException e) {
                logger.error(e);
            }
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Called when any child form or result page opened with a CloseCallBack from this plugin
     * closes. The audit result pages use "heo_reoebpFile", which falls to the default branch.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 回调后重新加载对应的嵌套页面
        String onbrdId = "";
        // Resolves the id the same way getOnbrdId does but without its emptiness check; an empty
        // id makes Long.valueOf throw inside the try below.
        if (this.getView().getFormShowParameter().getCustomParam("enrollid") == null) {
            try {
                Object[] onbrdIds = HRJSONUtils.cast((String) this.getView().getFormShowParameter().getCustomParam("selectedRowIds"), Object[].class);
                onbrdId = String.valueOf(onbrdIds[0]);
            } catch (Exception e1) {
                logger.error(e1);
            }
        } else {
            onbrdId = (String) this.getView().getFormShowParameter().getCustomParam("enrollid");
        }
        try {
            // The check runs before the switch for every action id, including ones that only
            // reload a card.
            Map<String, Map<String, Object>> handleCheckResult = this.checkDataByPageKey("heo_reoebpFile", Long.valueOf(onbrdId));
            String callStr = closedCallBackEvent.getActionId();
            // The action id names the card to reload. Every callback, whatever its action id, then
            // reloads the check sidebar.
            switch (callStr) {
                // Reload cases always embed the view form, never the placeholder, even if the
                // child form was closed without saving data.
                case FRESH_WORK:
                    this.showEmbedPage("heo_carrerexp_view", "carrerexppanelap", Long.valueOf(onbrdId), null);
                    break;
                case FRESH_PROJECT:
                    this.showEmbedPage("heo_projectexp_view", "projectexppanelap", Long.valueOf(onbrdId), null);
                    break;
                // refreshSidebar already re-embeds the sidebar, so for this action the sidebar is
                // shown twice: once there and once after the switch.
                case CHECK_RESULT_SIDEBAR:
                    this.refreshSidebar(onbrdId, handleCheckResult);
                    break;
                case FRESH_SOCIAL:
                    this.showEmbedPage("heo_socialrel_view", "socialrelpanelap", Long.valueOf(onbrdId), null);
                    break;
                case FRESH_EDUCATION:
                    this.showEmbedPage("heo_educationexp_view", "educationexppanelap", Long.valueOf(onbrdId), null);
                    break;
                case FRESH_LANG:
                    this.showEmbedPage("heo_languages_view", "languagepanel", Long.valueOf(onbrdId), null);
                    break;
                case FRESH_TRAIN:
                    this.showEmbedPage("heo_trainexp_view", "trainpanel", Long.valueOf(onbrdId), null);
                    break;
                case FRESH_TITLE:
                    this.showEmbedPage("heo_preprotitle_view", "positiontitlepanel", Long.valueOf(onbrdId), null);
                    break;
                case FRESH_QUAL:
                    this.showEmbedPage("heo_preocpqual_view", "qualpanel", Long.valueOf(onbrdId), null);
                    break;
                case FRESH_BANK:
                    this.showEmbedPage("heo_bankcard_view", "bankpanel", Long.valueOf(onbrdId), null);
                    break;
                default:
                    break;
            }

            this.showEmbedPage("heo_registercheck", "flexregistercheck",
                    Long.valueOf(onbrdId), handleCheckResult);
        } catch (Exception e) {
            logger.error(e);
        }

    }

    /**
     * Builds the same org, type, person and segment parameters as checkDataByPageKey but without
     * the data map, and asks the validation service only for counts. Here personId is passed as
     * the string id, while the check path passes a Long.
     */
    private Map<String, Integer> checkItemCount(String onbrdId) throws HEOValidateException {
        Map<String, Object> pageCache = this.getEnrollPageCache(Long.valueOf(onbrdId));


        // The cache stores both ids as strings, hence the parse. A cache entry missing "typeId"
        // makes Long.valueOf throw NumberFormatException.
        Long hubuId = Long.valueOf((String) pageCache.get("org"));
        Long enrollTypeId = Long.valueOf((String) pageCache.get("typeId"));

        Map<String, Object> param = new HashMap<>();
        param.put("org", hubuId);
        param.put("typeId", enrollTypeId);
        param.put("personId", onbrdId);
        param.put("segment", SegmentEnum.REGISTER.getName());
        IPreEntryValidateService validateService
                = PreEntryValidateFactory.getPreEntryValidateService();
        Map<String, Integer> countMap = validateService.getRegisterCheckCount(param);

        return countMap;
    }

    /**
     * Every key read here must be present in the map; a missing key unboxes null and throws
     * NullPointerException. For example, checkItemCount=12 and passCount=9 put "12" on countlbl
     * and "9" on sucesslbl.
     */
    private void showCountValue(Map<String, Integer> countMap) {
        int count = countMap.get("checkItemCount").intValue();
        int passCount = countMap.get("passCount").intValue();
        int toSupplyCount = countMap.get("toSupplyCount").intValue();
        int faildCount = countMap.get("failCount").intValue();
        int typeCount = countMap.get("checkTypeCount").intValue();
        int verifiableCount = countMap.get("verifiableCount").intValue();

        Label countLabel = (Label) this.getControl("countlbl");
        Label faildLabel = (Label) this.getControl("faildlbl");
        Label sucessLabel = (Label) this.getControl("sucesslbl");
        Label toSupplyLabel = (Label) this.getControl("tosupplylbl");
        Label typeNumLabel = (Label) this.getControl("typenumlbl");
        Label verifiableLabel = (Label) this.getControl("verifiablelbl");

        verifiableLabel.setText(verifiableCount + "");
        countLabel.setText(String.valueOf(count));
        sucessLabel.setText(String.valueOf(passCount));
        toSupplyLabel.setText(String.valueOf(toSupplyCount));
        faildLabel.setText(String.valueOf(faildCount));
        typeNumLabel.setText(String.valueOf(typeCount));
    }

    /**
     * Records a "1090" footprint before checking, so the record is written whether the audit
     * passes, fails or stops early. A null or empty check result ends the audit with no message.
     * pageCheckResult returning true means at least one item did not pass, which sends the record
     * back for resubmission.
     */
    private void auditFileInfo(String onbrdId) {
        Object[] objects = {onbrdId};
        FootPrintRecodeServiceHelper.saveBPRecord(objects, "1090", "1");
        Map<String, Map<String, Object>> handleCheckResult =
                this.checkDataByPageKey("heo_reoebpFile", Long.valueOf(onbrdId));

        if (handleCheckResult == null || handleCheckResult.size() == 0) {
            return;
        } else {
            if (this.pageCheckResult(handleCheckResult)) {
                // On failure the status is set to "ToBReSubmitted". The result page offers a
                // re-invite action, which is handled by AuditFileShowPage.showFailInvitePage with
                // this id.
                PreEnrollServiceHelper.updateTSPStatus(onbrdId, "ToBReSubmitted");
                LinkedHashMap<String, Map<String, Object>> nextOpMap = new LinkedHashMap<String, Map<String, Object>>();
                Map<String, Object> hashMap = ResultPageUtil.packingOp(
                        "kd.hr.heo.formplugin.web.file.AuditFileShowPage",
                        "showFailInvitePage",
                        Long.valueOf(onbrdId));
                nextOpMap.put(ResManager.loadKDString("重新邀约", "PreoebpFilePlugin_0", "hr-heo-formplugin", new Object[0]), hashMap);

                FormShowParameter formShowParameter = ResultPageUtil.getSingleResultPage(false, ResManager.loadKDString("审核不通过！", "PreoebpFilePlugin_1", "hr-heo-formplugin", new Object[0]),
                        ResManager.loadKDString("该预入职人员还有未检测通过的信息", "PreoebpFilePlugin_2", "hr-heo-formplugin", new Object[0]), ResManager.loadKDString("请返回修改，或者", "PreoebpFilePlugin_3", "hr-heo-formplugin", new Object[0]), nextOpMap);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_reoebpFile"));
                formShowParameter.setCaption(ResManager.loadKDString("审核结果", "PreoebpFilePlugin_4", "hr-heo-formplugin", new Object[0]));
                this.getView().showForm(formShowParameter);

                return;
            } else {
                // 审核通过：生成工号、更新预入职状态、同步档案、生成合同单据并记录日志
                TXHandle txHandle = TX.required();
                try {
                    DynamicObject enrollInfo = EnrollPersonInfoServiceHelper.getEnrollInfo(Long.valueOf(onbrdId));

                    // The number comes from the code rule of "heo_billenrollinfo_edit" applied to
                    // the enrolment record, then is written to the empnumber field.
                    String empNumber = this.getEmpNumber(Long.valueOf(onbrdId), enrollInfo);

                    EnrollPersonInfoServiceHelper.updateInfo(Long.valueOf(onbrdId), "empnumber", empNumber);
                    FootPrintRecodeServiceHelper.saveBPRecord(objects, "1060", "1");
                    DynamicObject dynamicObject = PreEnrollServiceHelper.getPreEenrollInfo(Long.parseLong(onbrdId));
                    String name = "";
                    // Without a pre-enrolment record the status update is skipped and the name
                    // stays empty, so the success message is built with an empty name.
                    if (dynamicObject != null) {
                        dynamicObject.set("preenrollstatus", "1060");
                        dynamicObject.set("operatestate", "Approved");
                        PreEnrollServiceHelper.updateIsoverdue(dynamicObject);
                        name = dynamicObject.getString("name");
                    }
                    PersonFileSyncServiceHelper.saveOrUpdatePreenrollToPersonFile(Long.valueOf(onbrdId));
                    LaborContractServiceHelper.newContractBill(Long.valueOf(onbrdId));
                    // The user id from the request context is a string and is parsed to Long for
                    // the log entry; "2" is passed as the log type as it stands.
                    String userId = RequestContext.get().getUserId();

                    PreOEOPLogServiceHelper.savePerOEOLog("2", "", Long.valueOf(onbrdId), Long.valueOf(userId));

                    this.refreshSidebar(onbrdId, handleCheckResult);

                    LinkedHashMap<String, Map<String, Object>> nextOpMap = new LinkedHashMap<String, Map<String, Object>>();
                    Map<String, Object> hashMap1 = ResultPageUtil.packingOp(
                            "kd.hr.heo.formplugin.web.file.AuditFileShowPage",
                            "showSuccessCollabPage",
                            Long.valueOf(onbrdId));
                    nextOpMap.put(ResManager.loadKDString("发送入职协作", "PreoebpFilePlugin_5", "hr-heo-formplugin", new Object[0]), hashMap1);
                    Map<String, Object> hashMap2 = ResultPageUtil.packingOp(
                            "kd.hr.heo.formplugin.web.file.AuditFileShowPage",
                            "showSuccessProcessingPage",
                            Long.valueOf(onbrdId));
                    nextOpMap.put(ResManager.loadKDString("办理入职", "PreoebpFilePlugin_6", "hr-heo-formplugin", new Object[0]), hashMap2);

                    // MessageFormat substitutes the person's name for {0}; a name "ABC" yields the
                    // prompt text followed by "ABC".
                    String strings = MessageFormat.format(ResManager.loadKDString("您可对{0}", "PreoebpFilePlugin_17", "hr-heo-formplugin", new Object[0]), name);
                    FormShowParameter formShowParameter = ResultPageUtil.getSingleResultPage(true,
                            ResManager.loadKDString("审核已通过！", "PreoebpFilePlugin_7", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("已为你将该预入职人员转至入职办理环节", "PreoebpFilePlugin_8", "hr-heo-formplugin", new Object[0]),
                            strings, nextOpMap);
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_reoebpFile"));
                    formShowParameter.setCaption(ResManager.loadKDString("审核结果", "PreoebpFilePlugin_4", "hr-heo-formplugin", new Object[0]));
                    this.getView().showForm(formShowParameter);
                    // Hiding the audit item after approval stops a second audit from this page
                    // until it is rebound, where isHiddenAudit hides it again for status "1060".
                    this.getView().setVisible(Boolean.FALSE, "bar_audit");

                } catch (HEOValidateException e) {
                    logger.error(e);
                    txHandle.markRollback();
                } catch (IOException e) {
                    logger.error(e);
                    txHandle.markRollback();
                } catch (RuntimeException e) {
                    txHandle.markRollback();
                    throw e;
                } finally {
                    txHandle.close();
                }

            }
        }
    }

    /**
     * The first argument is not read; the number depends only on the code rule resolved for the
     * enrolment record.
     */
    private String getEmpNumber(Long personId, DynamicObject enrollInfo) {
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("heo_billenrollinfo_edit", enrollInfo, null);
        return CodeRuleServiceHelper.getNumber(codeRuleInfo, enrollInfo);
    }

    /**
     * Recomputes the counters rather than deriving them from the given result, then re-embeds the
     * sidebar with that result and the operation log. It resends the custom-control payload with a
     * fresh timestamp. Callers pass the result they just computed.
     */
    private void refreshSidebar(String onbrdId, Map<String, Map<String, Object>> handleCheckResult)
            throws IOException, HEOValidateException {

        Map<String, Integer> countMap = this.checkItemCount(onbrdId);
        this.showCountValue(countMap);
        this.showEmbedPage("heo_registercheck", "flexregistercheck",
                Long.valueOf(onbrdId), handleCheckResult);
        this.showEmbedPage("heo_operationlog", "flexoperationlog", Long.valueOf(onbrdId), null);


        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap");
        Map<String, Object> data = new HashMap<>();
        List<String> flexList = new ArrayList<String>();
        flexList.add("reminderflex");
        flexList.add("flexregistercheck");
        data.put("flexList", flexList);
        data.put("data", System.currentTimeMillis());
        customcontrol.setData(data);
    }

    /**
     * Returns true when any entry's status is not CheckStatusEnum.PASS; an empty map gives false.
     * The comparison uses equals against the enum constant, so a status stored as the text "PASS"
     * would count as not passed. An entry without "status" throws NullPointerException. Example:
     * one PASS entry and one other-status entry give true.
     */
    private Boolean pageCheckResult(Map<String, Map<String, Object>> handleCheckResult) {
        Boolean checkResult = false;
        for (Map.Entry<String, Map<String, Object>> entry : handleCheckResult.entrySet()) {
            if (!entry.getValue().get("status").equals(CheckStatusEnum.PASS)) {
                checkResult = true;
            }
        }
        return checkResult;
    }

    /**
     * Embeds a child form in a panel of this page. With a check result, the sidebar form gets it
     * through this page's cache plus parentPageId so it can find that cache; other forms get it as
     * a custom parameter. Both get the sidebar close callback. With null, the form is embedded
     * plainly.
     */
    private void showEmbedPage(String pageNumber, String targetKey, Long onbrdId, Map<String, Map<String, Object>> handleCheckResult) throws IOException {
        FormShowParameter contactParameter = PageEmbedUtils.inContainerParameter(pageNumber, targetKey, onbrdId);
        if (handleCheckResult != null) {
            // 检测侧边栏：检测结果放入页面缓存，并传入父页面id
            if ("heo_registercheck".equals(pageNumber)) {
                HRPageCache pageCache = new HRPageCache(this.getPageCache());
                pageCache.put("checkResult", handleCheckResult);
                contactParameter.setCustomParam("parentPageId", this.getView().getPageId());
            } else {
                contactParameter.setCustomParam("checkResult", handleCheckResult);
            }

            contactParameter.setCloseCallBack(new CloseCallBack(this, CHECK_RESULT_SIDEBAR));
        }
        this.getView().showForm(contactParameter);
    }

    /**
     * Like the four-argument overload, but it records the child's page id under the given key and
     * passes a check result only as a custom parameter. Only the basic-info card uses it, so later
     * handlers can reach that child view.
     */
    private void showEmbedPage(String pageNumber, String targetKey, Long onbrdId, Map<String, Map<String, Object>> handleCheckResult, String PageIdName) throws IOException {
        FormShowParameter contactParameter = PageEmbedUtils.inContainerParameter(pageNumber, targetKey, onbrdId);
        if (handleCheckResult != null) {

            contactParameter.setCustomParam("checkResult", handleCheckResult);
            contactParameter.setCloseCallBack(new CloseCallBack(this, CHECK_RESULT_SIDEBAR));
        }
        // The page id is taken from the parameter before showForm, and is the id the embedded
        // child view will then be looked up by.
        String pageId = contactParameter.getPageId();
        this.getPageCache().put(PageIdName, pageId);
        this.getView().showForm(contactParameter);
    }


    /**
     * Collects all file data for the page key into the parameters and asks the validation service
     * for per-item results for the register segment. A validation exception is logged by message
     * only and yields null; auditFileInfo stops on null, and the other callers pass it through to
     * the sidebar.
     */
    private Map<String, Map<String, Object>> checkDataByPageKey(String pageKey, Long onbrdId) {

        Map<String, Object> pageCache =
                this.getEnrollPageCache(onbrdId);

        Long hubuId = Long.valueOf((String) pageCache.get("org"));
        Long enrollTypeId = Long.valueOf((String) pageCache.get("typeId"));

        Map<String, Object> params = new HashMap<>();
        params.put("org", hubuId);
        params.put("typeId", enrollTypeId);
        params.put("personId", onbrdId);
        params.put("segment", SegmentEnum.REGISTER.getName());
        // 拿到所有的档案数据Map
        Map<String, Object> dataMap
                = PreEntryFileDataServiceHelper.pageDataMap(pageKey, onbrdId);
        params.put("dataMap", dataMap);

        IPreEntryValidateService preEntryValidateService
                = PreEntryValidateFactory.getPreEntryValidateService();

        Map<String, Map<String, Object>> handleCheckResult = null;
        try {
            handleCheckResult
                    = preEntryValidateService.getRegisterCheckResult(params);
        } catch (HEOValidateException e) {
            logger.error(e.getMessage());
        }
        return handleCheckResult;
    }

    /**
     * Keeps org and onboarding-type ids per enrolment in a cache named "heo_reoebpFile" and keyed
     * by the id text. The person record is queried only when "org" is absent, so later calls for
     * the same id reuse the first values. The ids are stored as strings and callers parse them.
     */
    private Map<String, Object> getEnrollPageCache(Long onbrdId) {
        IHRAppCache appCache = HRAppCache.get("heo_reoebpFile");
        Map<String, Object> pageCache = appCache.get(String.valueOf(onbrdId), Map.class);
        if (pageCache == null) {
            // A new empty map is stored at once and then stored again below after filling, so the
            // cache entry ends up holding the looked-up ids.
            pageCache = new HashMap<>();
            appCache.put(String.valueOf(onbrdId), pageCache);
        }
        Object hrbuId = pageCache.get("org");
        if (hrbuId == null) {
            // The person record and its org and onbrdtype references must exist; a missing one
            // throws NullPointerException here.
            DynamicObject personInfo = EnrollPersonInfoServiceHelper.getPersonInfo(onbrdId);
            DynamicObject hrbu = (DynamicObject) personInfo.get("org");
            DynamicObject onbrdType = (DynamicObject) personInfo.get("onbrdtype");

            pageCache.put("org", hrbu.getString("id"));
            pageCache.put("typeId", onbrdType.getString("id"));
        }
        appCache.put(String.valueOf(onbrdId), pageCache);
        return pageCache;
    }


    // 修改人员信息卡片
    private void showPersonInfoUpdate(Long personId) {
        this.getView().setVisible(Boolean.FALSE, BTN_PERMODIFY);
        this.getView().setVisible(Boolean.TRUE, "btnpersave", "btnperclose");
        // 个人基本信息修改页面
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("heo_personinfo_update");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("personinfopanelap");
        showParameter.setCustomParam("person", personId);

        String pageId = showParameter.getPageId();
        this.getPageCache().put("personInfoPageId", pageId);
        this.getView().showForm(showParameter);
    }

    /**
     * Loads the credential record for this person from "heo_percre" and opens it for editing. At
     * least one such record must exist, since its id is read without a null check.
     */
    private void showPercreUpdate(Long personId) {
        this.getView().setVisible(Boolean.FALSE, BTN_PERCREMODIFY);
        this.getView().setVisible(Boolean.TRUE, "btnpercresave", "btnpercreclose");
        // 个人证件卡片修改页面
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("heo_percre_update");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("percrepanelap");
        // 得到个人证件id
        HRBaseServiceHelper percreInfoHelper = new HRBaseServiceHelper(
                "heo_percre");
        QFilter percreInfoIdFilter = new QFilter("person", "=", personId);
        DynamicObject object = percreInfoHelper.queryOriginalOne("id", new QFilter[]{percreInfoIdFilter});
        showParameter.setPkId(object.getLong("id"));
        showParameter.setCustomParam("person", personId);

        String pageId = showParameter.getPageId();
        this.getPageCache().put("percrePageId", pageId);
        this.getView().showForm(showParameter);
    }


    // 保存个人基本信息页面
    private void savePersonInfo(Long currentId) {
        String eduPageId = this.getPageCache().get("personInfoPageId");
        IFormView childView = this.getView().getView(eduPageId);


        if(!isPassPerInfoCheck(childView,currentId)){
            return;

        }
        // A non-empty return value is the message to show; when it is empty, all required
        // basic-info fields are filled.
        Object personInfoStatus = FileCheckMustInput.setPersonInfoMusInput(childView);
        if (!ObjectUtils.isEmpty(personInfoStatus)) {

            this.getView().showErrorNotification(String.valueOf(personInfoStatus));
            return;
        }

        IFormController formController = (IFormController) childView.getService(IFormController.class);

        // Listeners are registered on the child's controller before the click, so the child's
        // handlers are attached when click() fires from this parent.
        formController.registerListener();


        Button button = (Button) childView.getControl("btnsave");
        button.click();

        // The success notice follows the click without checking an outcome, since click() returns
        // nothing.
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "PreoebpFilePlugin_14", "hr-heo-formplugin", new Object[0]));

        if (null != currentId) {
            Map<String, Map<String, Object>> handleCheckResult =
                    this.checkDataByPageKey("heo_reoebpFile", currentId);
            try {
                this.refreshSidebar(String.valueOf(currentId), handleCheckResult);
                // Reloading the view also stores the view's page id under "personInfoPageId"
                // again. The header card is reloaded too, so values shown there from basic info
                // are refreshed.
                this.showEmbedPage("heo_personinfo_view", "personinfopanelap",
                        currentId, null, "personInfoPageId");
                this.showEneollBaseInfo("heo_enrollbillhead_show", "flexenrollinfocard", currentId);
            } catch (IOException e1) {
                logger.error(e1);
            } catch (HEOValidateException e) {
                logger.error(e);
            }
        }

        this.getView().setVisible(Boolean.TRUE, BTN_PERMODIFY);
        this.getView().setVisible(Boolean.FALSE, "btnpersave");
        this.getView().setVisible(Boolean.FALSE, "btnperclose");
    }


    /**
     * Applies four checks in order and stops at the first failure with an error notice. The
     * birthday must not be after the onboarding effect date, and the height must be 0 to 300
     * inclusive (175 passes, 301 or -1 fail). The start-of-work date must be neither after today
     * nor before the birthday. Date checks with a missing date are skipped.
     */
    private boolean isPassPerInfoCheck(IFormView childView, Long currentId) {

       // Casting to Integer and unboxing throws NullPointerException when the height field is
       // empty.
       int height =(Integer)childView.getModel().getValue("height");

        // The onboarding record must exist for this id; only its effect date is read.
        DynamicObject onbrdObject =  StdOnbrdServiceHelper.getOriginalDataById(currentId,"effectdate");
        Date effectDate = onbrdObject.getDate("effectdate");
         Date birthday = (Date)childView.getModel().getValue("birthday");
        if(effectDate!=null&&birthday!=null){
            if (HRDateTimeUtils.dayAfter(birthday, effectDate)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("出生日期不可晚于入职日期", "PreoebpFilePlugin_9",
                                "hr-heo-formplugin", new Object[0]));
                return false;
            }
        }


       if(!(height<=300&&height>=0)){
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请输入正确的身高", "PreoebpFilePlugin_10",
                            "hr-heo-formplugin", new Object[0]));
            return false;
        }

        Date beginServiceDate = (Date) childView.getModel().getValue("beginservicedate");

        if (beginServiceDate != null) {
            if (HRDateTimeUtils.dayAfter(beginServiceDate, new Date())) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("参加工作日期不可晚于当前日期", "PreoebpFilePlugin_11",
                                "hr-heo-formplugin", new Object[0]));
                return false;
            }
        }

        if (beginServiceDate!=null&&birthday!=null) {
            if (HRDateTimeUtils.dayBefore(beginServiceDate, birthday)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("参加工作日期不可早于出生日期", "PreoebpFilePlugin_12",
                                "hr-heo-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }


    /**
     * Embeds the header card for this enrolment. selectedRowIds is the JSON text of the single id,
     * not wrapped in an array. The localised label text is passed in "labdocname".
     */
    private void showEneollBaseInfo(String pageNumber, String targetKey, Long onbrdId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetKey);
        try {

            // A serialisation failure is logged and the card still opens with "person" and the
            // label set.
            formShowParameter.setCustomParam("selectedRowIds",
                    HRJSONUtils.toString(onbrdId));
        } catch (Exception e) {
            logger.error(e);
        }
        formShowParameter.setCustomParam("person", onbrdId);
        formShowParameter.setCustomParam("labdocname",
                ResManager.loadKDString("预入职档案", "OnBrdBillEditPlugin_9", "hr-heo-formplugin", new Object[0]));

        formShowParameter.setFormId(pageNumber);
        this.getView().showForm(formShowParameter);
    }


    /**
     * Loads this person's "heo_perregion" record and opens it for editing in the region panel. One
     * such record must exist. The page id is kept under "perregionPageId" for savePerregion.
     */
    private void perregionUpdate(Long personId) {
        this.getView().setVisible(Boolean.FALSE, BTN_PERREGIONMODIFY);
        this.getView().setVisible(Boolean.TRUE, "btnperregionsave", "btnperregionclose");
        // 个人地区信息修改页面
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("heo_perregion_update");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("perregionpanelap");
        // 得到个人地区信息id
        HRBaseServiceHelper regionInfoHelper = new HRBaseServiceHelper(
                "heo_perregion");
        QFilter regionInfoIdFilter = new QFilter("person", "=", personId);
        DynamicObject object = regionInfoHelper.queryOriginalOne("id", new QFilter[]{regionInfoIdFilter});
        showParameter.setPkId(object.getLong("id"));
        showParameter.setCustomParam("person", personId);

        String pageId = showParameter.getPageId();
        this.getPageCache().put("perregionPageId", pageId);
        this.getView().showForm(showParameter);
    }


    // 保存个人地区信息
    private void savePerregion(Long currentId) {
        String eduPageId = this.getPageCache().get("perregionPageId");
        IFormView childView = this.getView().getView(eduPageId);
        // Any error or validation message keeps the card in edit mode and shows the operation
        // result. Otherwise the result message is replaced with the localised success text.
        OperationResult Pageresult = childView.invokeOperation("save");
        if (Pageresult.getAllErrorOrValidateInfo().size() > 0) {
            this.getView().showOperationResult(Pageresult);
            return;
        }
        Pageresult.setMessage(ResManager.loadKDString("保存成功", "PreoebpFilePlugin_14", "hr-heo-formplugin", new Object[0]));
        this.getView().showOperationResult(Pageresult, ResManager.loadKDString("保存", "PreoebpFilePlugin_13", "hr-heo-formplugin", new Object[0]));

        // After a save the check is re-run, because region data feeds the register check counters.
        if (null != currentId) {
            try {
                Map<String, Map<String, Object>> handleCheckResult =
                        this.checkDataByPageKey("heo_reoebpFile", currentId);
                this.refreshSidebar(String.valueOf(currentId), handleCheckResult);
                this.showEmbedPage("heo_perregion_view", "perregionpanelap", currentId,
                        null);
            } catch (IOException e1) {
                logger.error(e1);
            } catch (HEOValidateException e) {
                logger.error(e);
            }
        }
        this.getView().setVisible(Boolean.TRUE, "btnperregionmodify");
        this.getView().setVisible(Boolean.FALSE, "btnperregionsave", "btnperregionclose");
    }

    /**
     * Discards edits by re-embedding the view form; nothing is saved, and the modify item is
     * restored.
     */
    private void closePerregion(Long onbrdId) {
        try {
            this.showEmbedPage("heo_perregion_view", "perregionpanelap",
                    onbrdId, null);
        } catch (IOException e) {
            logger.error(e);
        }
        this.getView().setVisible(Boolean.TRUE, BTN_PERREGIONMODIFY);
        this.getView().setVisible(Boolean.FALSE, "btnperregionsave", "btnperregionclose");
    }


    private void savePercre(Long currentId) {
        String eduPageId = this.getPageCache().get("percrePageId");
        IFormView childView = this.getView().getView(eduPageId);
        // Runs the child's "donothing" operation rather than "save"; an empty error list is
        // treated as a successful save.
        OperationResult Pageresult = childView.invokeOperation("donothing");
        if (Pageresult.getAllErrorOrValidateInfo().size() > 0) {
            this.getView().showOperationResult(Pageresult);
            return;
        }
        Pageresult.setMessage(ResManager.loadKDString("保存成功", "PreoebpFilePlugin_14", "hr-heo-formplugin", new Object[0]));
        this.getView().showOperationResult(Pageresult, ResManager.loadKDString("保存", "PreoebpFilePlugin_13", "hr-heo-formplugin", new Object[0]));

        if (null != currentId) {
            Map<String, Map<String, Object>> handleCheckResult =
                    this.checkDataByPageKey("heo_reoebpFile", currentId);
            try {
                this.refreshSidebar(String.valueOf(currentId), handleCheckResult);

                // The credential view is embedded in both branches. Only when a credential record
                // exists are its values copied into the basic-info card.
                DynamicObject percre = QueryPercreData.queryPercreInfo(currentId);

                DynamicObject personInfo = QueryPersonData.queryPernontsprop(currentId);

                if (ObjectUtils.isEmpty(percre)) {
                    this.showEmbedPage("heo_percre_view", "percrepanelap", currentId,
                            null);

                } else {

                    this.showEmbedPage("heo_percre_view", "percrepanelap", currentId,
                            null);
                    this.changePersonInfoCardMsg(currentId, percre, personInfo);
                }

            } catch (IOException e1) {
                logger.error(e1);
            } catch (HEOValidateException e) {
                logger.error(e);
            }
        }
        this.getView().setVisible(Boolean.TRUE, BTN_PERCREMODIFY);
        this.getView().setVisible(Boolean.FALSE, "btnpercresave", "btnpercreclose");
    }

    /**
     * Copies fields derived from credentials into the basic-info card: code and credential type
     * from the credential, constellation, zodiac, birthday and age from the person record. It
     * writes to whichever page is stored under "personInfoPageId", then sends the changes to the
     * client. Empty constellation or zodiac references are written as id 0.
     */
    private void changePersonInfoCardMsg(Long currentId, DynamicObject percre, DynamicObject personInfo) {
        String PageId = this.getPageCache().get("personInfoPageId");
        IFormView childView = this.getView().getView(PageId);

        try {
            // A failure to register listeners is logged, and the field updates below still run.
            IFormController formController = (IFormController) childView.getService(IFormController.class);
            formController.registerListener();
        } catch (Exception e) {
            logger.error(e);
        }
        if (percre != null) {
            childView.getModel().setValue("code", percre.getString("code"));
            DynamicObject credentialstype = percre.getDynamicObject("credentialstype");
            if (credentialstype != null)
                childView.getModel().setValue("credentialstype", Long.valueOf(credentialstype.getLong("id")));
        }
        Long constellationId = 0L;
        if (!ObjectUtils.isEmpty(personInfo.getDynamicObject("constellation")))
            constellationId = personInfo.getDynamicObject("constellation").getLong("id");
        childView.getModel().setValue("constellation", constellationId);

        Long zodiacId = 0L;
        if (!ObjectUtils.isEmpty(personInfo.getDynamicObject("zodiac")))
            zodiacId = personInfo.getDynamicObject("zodiac").getLong("id");
        childView.getModel().setValue("zodiac", zodiacId);
        childView.getModel().setValue("birthday", personInfo.getDate("birthday"));
        childView.getModel().setValue("age", Integer.valueOf(personInfo.getInt("age")));

        this.getView().sendFormAction(childView);
    }

    /**
     * Discards basic-info edits by re-embedding the view, which also stores the view's page id
     * under "personInfoPageId" again.
     */
    private void closePersonInfo(Long onbrdId) {
        try {
            this.showEmbedPage("heo_personinfo_view", "personinfopanelap",
                    onbrdId, null, "personInfoPageId");
        } catch (IOException e) {
            logger.error(e);
        }
        this.getView().setVisible(Boolean.TRUE, BTN_PERMODIFY);
        this.getView().setVisible(Boolean.FALSE, "btnpersave", "btnperclose");
    }

    private void closePercre(Long onbrdId) {
        try {
            this.showEmbedPage("heo_percre_view", "percrepanelap",
                    onbrdId, null);
        } catch (IOException e) {
            logger.error(e);
        }
        this.getView().setVisible(Boolean.TRUE, BTN_PERCREMODIFY);
        this.getView().setVisible(Boolean.FALSE, "btnpercresave", "btnpercreclose");
    }

    // 添加社会关系
    private void addSocial(Long personId) {
        this.getView().setVisible(Boolean.TRUE, "btnsocialclose", "btnsocialsave");
        this.getView().setVisible(Boolean.FALSE, "btnsocialadd");

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("heo_socialrel_update");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("socialrelpanelap");
        showParameter.setCustomParam("enrollid", personId + "");
        showParameter.setCloseCallBack(new CloseCallBack(this, FRESH_SOCIAL));
        String pageId = showParameter.getPageId();
        this.getPageCache().put("socialPageId", pageId);
        this.getView().showForm(showParameter);
    }

    private void saveSocial(Long currentId) {
        String socialPageId = this.getPageCache().get("socialPageId");
        IFormView childView = this.getView().getView(socialPageId);
        // On errors the card stays in edit mode; on success the message is replaced, the check
        // re-run and the social view reloaded.
        OperationResult result = childView.invokeOperation("save");
        if (result.getAllErrorOrValidateInfo().size() > 0) {
            this.getView().showOperationResult(result);
            return;
        }
        result.setMessage(ResManager.loadKDString("保存成功", "PreoebpFilePlugin_14", "hr-heo-formplugin", new Object[0]));
        this.getView().showOperationResult(result, ResManager.loadKDString("保存", "PreoebpFilePlugin_13", "hr-heo-formplugin", new Object[0]));

        if (null != currentId) {
            Map<String, Map<String, Object>> handleCheckResult =
                    this.checkDataByPageKey("heo_reoebpFile", currentId);
            try {
                this.refreshSidebar(String.valueOf(currentId), handleCheckResult);
                this.showEmbedPage("heo_socialrel_view", "socialrelpanelap", currentId,
                        null);
            } catch (IOException e1) {
                logger.error(e1);
            } catch (HEOValidateException e) {
                logger.error(e);
            }
        }
        this.getView().setVisible(Boolean.TRUE, "btnsocialadd");
        this.getView().setVisible(Boolean.FALSE, "btnsocialclose", "btnsocialsave");
    }

    /**
     * After a cancel with no social records, the placeholder is shown and the add item hidden.
     * With records, the view and add item return. The save and close items are hidden in both
     * cases.
     */
    private void closeSocial(Long onbrdId) {
        try {
            if (ObjectUtils.isEmpty(QuerySocialData.getAllDataByEnrollId(onbrdId.longValue()))) {
                this.showEmbedPage("heo_nullpage", "socialrelpanelap",
                        onbrdId, null);
                this.getView().setVisible(Boolean.FALSE, BTN_SOCIALADD);
            } else {
                this.showEmbedPage("heo_socialrel_view", "socialrelpanelap", onbrdId, null);
                this.getView().setVisible(Boolean.TRUE, BTN_SOCIALADD);
            }
        } catch (IOException e) {
            logger.error(e);
        }
        this.getView().setVisible(Boolean.FALSE, "btnsocialclose", "btnsocialsave");
    }

    // 添加教育经历
    private void addEducationExp(Long personId) {
        this.getView().setVisible(Boolean.TRUE, "btneduclose", "btnedusave");
        this.getView().setVisible(Boolean.FALSE, "btneduadd");

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("heo_educationexp_update");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("educationexppanelap");
        showParameter.setCustomParam("enrollid", personId + "");
        showParameter.setCloseCallBack(new CloseCallBack(this, FRESH_EDUCATION));
        String pageId = showParameter.getPageId();
        this.getPageCache().put("eduPageId", pageId);
        this.getView().showForm(showParameter);
    }

    private void saveEducationExp(Long currentId) {
        String socialPageId = this.getPageCache().get("eduPageId");
        IFormView childView = this.getView().getView(socialPageId);
        OperationResult result = childView.invokeOperation("save");
        // eduStatus is read from this form's show parameters, not from the child view, and taken
        // once. Any non-empty value stops the save result from being reported as success.
        Object eduStatus = this.getView().getFormShowParameter().getCustomParams().remove("eduStatus");
        if (result.getAllErrorOrValidateInfo().size() > 0 || !ObjectUtils.isEmpty(eduStatus)) {
            if (!ObjectUtils.isEmpty(eduStatus)) {
                // "0" shows an error notice and "1" a tip notice. Any other non-empty value shows
                // nothing, but the method still returns before reporting success.
                if ("0".equals(eduStatus.toString())) {
                    this.getView().showErrorNotification(ResManager.loadKDString("必须要有一个最高学历哦~", "PreoebpFilePlugin_15", "hr-heo-formplugin", new Object[0]));
                } else if ("1".equals(eduStatus.toString())) {
                    this.getView().showTipNotification(ResManager.loadKDString("已是最高学历,要将此学历设为最高学历吗?", "PreoebpFilePlugin_16", "hr-heo-formplugin", new Object[0]));
                }
            } else {
                this.getView().showOperationResult(result);
            }
            return;
        }
        result.setMessage(ResManager.loadKDString("保存成功", "PreoebpFilePlugin_14", "hr-heo-formplugin", new Object[0]));
        this.getView().showOperationResult(result, ResManager.loadKDString("保存", "PreoebpFilePlugin_13", "hr-heo-formplugin", new Object[0]));

        if (null != currentId) {
            Map<String, Map<String, Object>> handleCheckResult =
                    this.checkDataByPageKey("heo_reoebpFile", currentId);
            try {
                this.refreshSidebar(String.valueOf(currentId), handleCheckResult);
                this.showEmbedPage("heo_educationexp_view", "educationexppanelap", currentId,
                        null);
            } catch (IOException e1) {
                logger.error(e1);
            } catch (HEOValidateException e) {
                logger.error(e);
            }
        }
        this.getView().setVisible(Boolean.TRUE, "btneduadd");
        this.getView().setVisible(Boolean.FALSE, "btnedusave", "btneduclose");
    }

    /**
     * Same pattern as closeSocial for education: the placeholder and a hidden add item when no
     * records exist, otherwise the view. The save and close items are hidden either way.
     */
    private void closeEducationExp(Long onbrdId) {
        try {
            if (ObjectUtils.isEmpty(QueryEducationData.getAllDataByEnrollId(onbrdId.longValue()))) {
                this.showEmbedPage("heo_nullpage", "educationexppanelap",
                        onbrdId, null);
                this.getView().setVisible(Boolean.FALSE, BTN_EDUADD);
            } else {
                this.showEmbedPage("heo_educationexp_view", "educationexppanelap", onbrdId, null);
                this.getView().setVisible(Boolean.TRUE, BTN_EDUADD);
            }
        } catch (IOException e) {
            logger.error(e);
        }
        this.getView().setVisible(Boolean.FALSE, "btnedusave", "btneduclose");
    }

    /**
     * Saves the qualification form like saveCard, and also aborts when this page's cache holds
     * "pass" equal to "false". Only that exact text blocks; an absent key does not. An id of 0
     * skips the check and reload. The qualification items are switched back only after a
     * successful save.
     */
    private void saveQualCard(long enrollId,
                              String pageId,
                              String nestPanel,
                              String dyView) {

        String socialPageId = this.getPageCache().get(pageId);
        IFormView childView = this.getView().getView(socialPageId);


        OperationResult result = childView.invokeOperation("save");
        String subCache = new PageCache(this.getView().getPageId()).get("pass");
        if (result.getAllErrorOrValidateInfo().size() > 0 || "false".equals(subCache)) {
            this.getView().showOperationResult(result);
            return;
        }
        result.setMessage(ResManager.loadKDString("保存成功", "PreoebpFilePlugin_14", "hr-heo-formplugin", new Object[0]));
        this.getView().showOperationResult(result,
                ResManager.loadKDString("保存", "PreoebpFilePlugin_13", "hr-heo-formplugin", new Object[0]));

        if (0L != enrollId) {
            Map<String, Map<String, Object>> handleCheckResult =
                    this.checkDataByPageKey("heo_reoebpFile", enrollId);
            try {
                this.refreshSidebar(String.valueOf(enrollId), handleCheckResult);
                this.showEmbedPage(dyView, nestPanel, Long.valueOf(enrollId), null);
            } catch (IOException e1) {
                logger.error(e1);
            } catch (HEOValidateException e) {
                logger.error(e);
            }
        }
        this.getView().setVisible(Boolean.FALSE, "bar_cancerqual", "bar_savequal");
        this.getView().setVisible(Boolean.TRUE, "bar_addqual");

    }


    /**
     * Returns false, leaving the card in edit mode, when the child's save reports any error or
     * validation message; otherwise it returns true. pageId must be the same cache key addCard
     * used. An enrolment id of 0 skips the re-check and panel reload, but still returns true.
     */
    private boolean saveCard(long enrollId,
                             String pageId,
                             String nestPanel,
                             String dyView) {

        String socialPageId = this.getPageCache().get(pageId);
        IFormView childView = this.getView().getView(socialPageId);
        logger.error("-------------------------catch ghost start "+ HRDateTimeUtils.format(new Date(),"yyyy-MM-dd HH:mm:ss")+":-------------------------");
        // For the title card only, the chosen professional is read from the child model before
        // saving and logged with its id and name.
        if (dyView!=null&&dyView.equals("heo_preprotitle_view")){
            DynamicObject protitleDy = childView.getModel().getDataEntity(true);
            DynamicObject professionalDy = protitleDy.getDynamicObject("professional");
            if (professionalDy != null && professionalDy.getLong("id") != 0L) {
                logger.error("-------------------------professional id is:"+ professionalDy.getLong("id")+",professional name is : "+professionalDy.getString("name")+ "-------------------------");
            }else {
                logger.error("-------------------------professional is null:-------------------------");
            }
        }

        OperationResult result = childView.invokeOperation("save");
        if (result.getAllErrorOrValidateInfo().size() > 0) {
            this.getView().showOperationResult(result);
            return false;
        }
        result.setMessage(ResManager.loadKDString("保存成功", "PreoebpFilePlugin_14", "hr-heo-formplugin", new Object[0]));
        this.getView().showOperationResult(result,
                ResManager.loadKDString("保存", "PreoebpFilePlugin_13", "hr-heo-formplugin", new Object[0]));
        logger.error("-------------------------operateTime: "+ HRDateTimeUtils.format(new Date(),"yyyy-MM-dd HH:mm:ss")+":-------------------------");
        logger.error("-------------------------user:"+ RequestContext.get().getUserId()+" -------------------------");
        logger.error("-------------------------catch ghost end:-------------------------");

        if (0L != enrollId) {
            Map<String, Map<String, Object>> handleCheckResult =
                    this.checkDataByPageKey("heo_reoebpFile", enrollId);
            try {
                this.refreshSidebar(String.valueOf(enrollId), handleCheckResult);
                // The reloaded panel always shows the given view form. After a successful save the
                // card is taken to have data, so the placeholder is not considered.
                this.showEmbedPage(dyView, nestPanel, Long.valueOf(enrollId), null);
            } catch (IOException e1) {
                logger.error(e1);
            } catch (HEOValidateException e) {
                logger.error(e);
            }
        }
        return true;
    }


    /**
     * Opens an update form in a panel. The enrolment id is passed as the text "enrollid", and
     * closeCall is the action id closedCallBack will see when the form closes. The new page id is
     * stored under the pageCache key, which the matching save must read.
     */
    private void addCard(Long personId,
                         String baseData, String nestPanel,
                         String closeCall, String pageCache) {

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(baseData);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(nestPanel);
        showParameter.setCustomParam("enrollid", personId + "");
        showParameter.setCloseCallBack(new CloseCallBack(this, closeCall));
        String pageId = showParameter.getPageId();
        this.getPageCache().put(pageCache, pageId);
        this.getView().showForm(showParameter);
    }


    /**
     * Leaves train edit mode: with no train records the placeholder is shown and the add item
     * hidden. With records the given view is shown and the add item restored.
     */
    private void closeTrain(Long personId,
                            String cardView,
                            String nestPanel) {

        try {
            if (ObjectUtils.isEmpty(TrainExpServiceHelper.getAllDataByEnrollId(personId.longValue()))) {
                this.showEmbedPage("heo_nullpage", nestPanel,
                        personId, null);
                this.getView().setVisible(Boolean.FALSE, "bar_addtrainexp");
            } else {
                this.showEmbedPage(cardView, nestPanel,
                        personId, null);
                this.getView().setVisible(Boolean.TRUE, "bar_addtrainexp");
            }
        } catch (IOException e) {
            logger.error(e);
        }
        this.getView().setVisible(Boolean.FALSE, "bar_cantrainexp", "bar_savetrainexp");
    }

    /**
     * Editing attachments is allowed only when the pre-enrolment record exists and its
     * enrollstatus is "1". A missing record gives editFlag false instead of an exception.
     */
    private void showAttachmentPage(String pageNumber, String targetKey, Long onbrdId) throws IOException {
        FormShowParameter attachParameter = PageEmbedUtils.inContainerParameter(pageNumber, targetKey, onbrdId);
        DynamicObject preEnroll = PreEnrollServiceHelper.getPreEenrollInfo(onbrdId.longValue());
        boolean editFlag = preEnroll != null && "1".equals(preEnroll.getString("enrollstatus"));
        attachParameter.setCustomParam("basepage", "heo_infocollection");
        attachParameter.setCustomParam("editFlag", editFlag);
        this.getView().showForm(attachParameter);
    }

    /**
     * A null or empty status id keeps the audit item; only an exact "1060" hides it.
     */
    private boolean isHiddenAudit(String preenrollstatusid) {
        if (HRStringUtils.isEmpty(preenrollstatusid)) {
            return false;
        }
        return preenrollstatusid.equals("1060");
    }
}

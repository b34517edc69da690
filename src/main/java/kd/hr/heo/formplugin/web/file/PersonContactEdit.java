/*
 * Drives the contact section of a pre-entry person's record: it fills read-only panels for contact
 * details, social accounts and two emergency contacts, and lets the user swap each panel for an
 * embedded edit form and back again. Each handler reads the person id from the "person" custom
 * parameter, and the page cache keeps the page id of each embedded edit form so the save handlers
 * can find that child view later. A save runs the child form, redraws the panels through
 * setConatctData, then refreshes the parent view's sidebar with validation counts, check results
 * and the operation log. Sidebar data depends on an app-wide cache entry per person holding the
 * org id and entry type id, which is filled on first use.
 */
package kd.hr.heo.formplugin.web.file;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.IFormController;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.basedata.EnrollPersonInfoServiceHelper;
import kd.hr.heo.business.dbquery.QueryContactData;
import kd.hr.heo.business.dbquery.QueryEducationData;
import kd.hr.heo.business.dbquery.QueryPerregionData;
import kd.hr.heo.business.dbquery.QueryPersonData;
import kd.hr.heo.business.dbquery.QuerySocialData;
import kd.hr.heo.business.factory.PreEntryValidateFactory;
import kd.hr.heo.business.file.dataservice.CareerExperienceServiceHelper;
import kd.hr.heo.business.file.dataservice.ProjectExperienceServiceHelper;
import kd.hr.heo.business.other.dataservice.AdminDivisionHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.business.validate.service.IPreEntryValidateService;
import kd.hr.heo.common.checkenum.SegmentEnum;
import kd.hr.heo.common.exception.HEOValidateException;
import kd.hr.heo.formplugin.web.util.PageEmbedUtils;

/**
 * Form plugin that keeps no per-request state in fields; every field is a constant control key,
 * and state between calls lives in the page cache and the "heo_reoebpFile" app cache.
 */
public class PersonContactEdit extends HRDataBaseEdit {
    private static final Log logger = LogFactory.getLog(PersonContactEdit.class);

    /**
     * Action id used both when the close callback is registered in showEmbedPage and when it is
     * matched in closedCallBack, so the two uses must stay equal.
     */
    private final String CHECK_RESULT_SIDEBAR = "checkResultSidebar";

    // 显示部分
    private static final String PANEL_MSG = "msgpanelap";
    /**
     * The social and emergency panels are hidden outright by setConatctData when the person has no
     * contact record.
     */
    private static final String PANEL_SOCIAL = "socialpanelap";
    private static final String PANEL_URGENCE = "urgencepanelap";
    // 显示页面/联系信息
    private static final String LBL_MSGSAVE = "msgsavelab";
    private static final String LBL_MSGCLOSE = "msgcloselab";
    private static final String LBL_MSGMODIFY = "msgmodifylab";
    // 显示页面/社交信息
    private static final String LBL_SOCIALSAVE = "socialsavelab";
    private static final String LBL_SOCIALCLOSE = "socialcloselab";
    private static final String LBL_SOCIALMODIFY = "socialmodifylab";
    // 显示页面/紧急联系人
    private static final String LBL_URGENCESAVE = "urgencesavelab";
    private static final String LBL_URGENCECLOSE = "urgencecloselab";
    private static final String LBL_URGENCEMODIFY = "urgencemodifylab";

    /**
     * Divider labels, one per section in the order contact, social, emergency, shown only while
     * that section is in edit mode.
     */
    private static final String LBL_LINELABEL1 = "linelbl1";
    private static final String LBL_LINELABEL2 = "linelbl2";
    private static final String LBL_LINELABEL3 = "linelbl3";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 初始隐藏按钮
        getView().setVisible(Boolean.FALSE, LBL_MSGSAVE, LBL_MSGCLOSE, LBL_SOCIALSAVE, LBL_SOCIALCLOSE,
                LBL_URGENCESAVE, LBL_URGENCECLOSE, LBL_LINELABEL1, LBL_LINELABEL2, LBL_LINELABEL3);
        // 获取入职申请单
        Long personId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("person"));
        // The modify labels depend only on enrollstatus: the string "1" shows all three, and any
        // other value, null included, hides all three.
        DynamicObject preEnroll = PreEnrollServiceHelper.getPreEenrollInfo(personId);
        // 入职状态为1时显示修改按钮，否则隐藏
        if ("1".equals(preEnroll.getString("enrollstatus"))) {
            getView().setVisible(Boolean.TRUE, LBL_MSGMODIFY, LBL_SOCIALMODIFY, LBL_URGENCEMODIFY);
        } else {
            getView().setVisible(Boolean.FALSE, LBL_MSGMODIFY, LBL_SOCIALMODIFY, LBL_URGENCEMODIFY);
        }

        // Runs after the visibility setup so the panel and label values are bound before the page
        // is drawn.
        setConatctData();
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the nine section labels raise clicks; the divider labels are display only.
        super.registerListener(e);

        // 监听按钮事件
        this.addClickListeners(LBL_MSGSAVE, LBL_MSGCLOSE, LBL_MSGMODIFY, LBL_SOCIALSAVE, LBL_SOCIALCLOSE,
                LBL_SOCIALMODIFY, LBL_URGENCESAVE, LBL_URGENCECLOSE, LBL_URGENCEMODIFY);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        Long personId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("person"));
        // Contact and emergency saves go through contactUrgenceSave, social saves through
        // contactSave; the page-cache key passed here must match the key the matching modify
        // method wrote.
        switch (source.getKey()) {
            case LBL_MSGSAVE:
                contactUrgenceSave(personId, "msgPageId");
                break;
            case LBL_MSGCLOSE:
                msgClose();
                break;
            case LBL_MSGMODIFY:
                msgModify("heo_contactmsg_update", "msgupdatepanelap", personId);
                break;
            case LBL_SOCIALSAVE:
                contactSave(personId, "socialPageId");
                break;
            case LBL_SOCIALCLOSE:
                socialClose();
                break;
            case LBL_SOCIALMODIFY:
                socialModify("heo_contactsol_update", "socialupdatepanelap", personId);
                break;
            case LBL_URGENCESAVE:
                contactUrgenceSave(personId, "urgencePageId");
                break;
            case LBL_URGENCECLOSE:
                urgenceClose();
                break;
            case LBL_URGENCEMODIFY:
                urgenceModify("heo_contacturg_update", "urgupdatepanelap", personId);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the contact record for the person and pushes it into the model and the social and
     * emergency labels; with no person id nothing changes, and with no record the social and
     * emergency panels are hidden.
     */
    private void setConatctData() {
        Long personId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("person"));
        if (personId != null) {
            // 通过人员Id获取联系信息
            DynamicObject contactData = QueryContactData.queryPerContactInfo(personId);
            if (contactData != null) {
                // 获取容器 需要使用控件Id，预设置
                Container container = (Container) this.getView().getControl(PANEL_MSG);
                // Every child control of the contact panel is written, so each child key must be
                // either a field of the contact record or one of the three composed address keys
                // below.
                List<Control> containers = container.getItems();
                // 联系信息中的省、市、县需要单独处理
                int size = containers.size();
                for (int i = 0; i < size; i++) {
                    Control control = containers.get(i);
                    String key = control.getKey();
                    Object value;
                    switch (key) {
                        case "liveshow":
                            // Composes division name and street: the full name that
                            // AdminDivisionHelper returns for the "live" value, then "_", then
                            // liveaddress; when "live" is empty the field is set to "" even if an
                            // address exists.
                            String liveShow = AdminDivisionHelper.getFullName(contactData.getString("live")) + "_" + contactData.getString("liveaddress");
                            value = HRStringUtils.isEmpty(contactData.getString("live")) ? "" : liveShow;
                            break;
                        case "homeshow":
                            String homeShow = AdminDivisionHelper.getFullName(contactData.getString("home")) + "_" + contactData.getString("homeaddress");
                            value = HRStringUtils.isEmpty(contactData.getString("home")) ? "" : homeShow;
                            break;
                        case "commushow":
                            String commuShow = AdminDivisionHelper.getFullName(contactData.getString("commu")) + "_" + contactData.getString("commuaddress");
                            value = HRStringUtils.isEmpty(contactData.getString("commu")) ? "" : commuShow;
                            break;
                        default:
                            value = contactData.get(key);
                            break;
                    }
                    // Reference fields are written to the model as their long id rather than as
                    // the object itself.
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).getLong("id");
                    }
                    this.getView().getModel().setValue(key, value);
                }
                // Social and emergency labels are refreshed only here, so they show the values of
                // the same contact record as the main panel.
                showSocialMessage(contactData);
                showUrgenceMessage(contactData);
            } else {
                getView().setVisible(false, PANEL_SOCIAL);
                getView().setVisible(false, PANEL_URGENCE);
            }
        }
    }

    private void showSocialMessage(DynamicObject contactData) {
        // Each key names both a record field and two controls, "<key>panelap" and "label<key>", so
        // adding an account type needs all three with that key.
        String[] socialStr = {"wechat", "qq", "blog", "facebook",
                "twitter", "linkin", "yunzhijia", "google",
                "skype", "whatsapp"};
        for (String count : socialStr) {
            showSocialPanel(contactData, count);
        }
    }

    /**
     * count holds a field key such as "qq": a non-empty value shows the "qqpanelap" panel with the
     * value in "labelqq", and an empty or null value hides that panel.
     */
    private void showSocialPanel(DynamicObject contactData, String count) {
        String name = contactData.getString(count);
        if (!HRStringUtils.isEmpty(name)) {
            getView().setVisible(Boolean.TRUE, count + "panelap");
            Label labelname = (Label) getView().getControl("label" + count);
            labelname.setText(name);
        } else {
            getView().setVisible(Boolean.FALSE, count + "panelap");
        }
    }

    private void showUrgenceMessage(DynamicObject contactData) {
        // Prefixes of the two emergency contacts; each one selects fields such as "e1name",
        // "e1relation" and "e1phone".
        String[] urgenceStr = {"e1", "e2"};
        for (String name : urgenceStr) {
            setUrgenceValue(name, contactData);
        }
    }

    /**
     * For prefix "e1" reads e1name, e1relation and e1phone and writes the labels "labele1name",
     * "labele1left", "labele1relation", "labele1right" and "labele1phone".
     */
    private void setUrgenceValue(String name, DynamicObject contactData) {
        // 处理紧急联系人姓名
        String urgenceName = ResManager.loadKDString("未填写", "PersonContactEdit_0", "hr-heo-formplugin", new Object[0]);
        if (!StringUtils.isEmpty(contactData.getString(name + "name"))) {
            urgenceName = contactData.getString(name + "name");
        }
        Label labeleName = (Label) getView().getControl("label" + name + "name");
        labeleName.setText(urgenceName);
        // 处理紧急联系人关系
        // 默认为空
        String labelLeft = "";
        String relation = "";
        String labelRight = "";
        String phone = "";
        // Brackets appear only with a relation: a relation whose name is N fills the three labels
        // with "(", N and ")", and without one all three are cleared so old text does not linger.
        if (!ObjectUtils.isEmpty(contactData.getDynamicObject(name + "relation"))) {
            labelLeft = "(";
            relation = contactData.getDynamicObject(name + "relation").getString("name");
            labelRight = ")";
        }
        Label labelLbLeft = (Label) getView().getControl("label" + name + "left");
        labelLbLeft.setText(labelLeft);

        Label labelRelation = (Label) getView().getControl("label" + name + "relation");
        labelRelation.setText(relation);

        Label labelLbRight = (Label) getView().getControl("label" + name + "right");
        labelLbRight.setText(labelRight);
        // 处理紧急联系人电话
        if (!StringUtils.isEmpty(contactData.getString(name + "phone"))) {
            phone = contactData.getString(name + "phone");
        }
        Label labelPhone = (Label) getView().getControl("label" + name + "phone");
        labelPhone.setText(phone);
    }

    /**
     * Switches the contact section into edit mode and embeds formId inside the targetKey
     * container, passing only the person id; the child form loads its own data.
     */
    private void msgModify(String formId, String targetKey, Long personId) {

        getView().setVisible(Boolean.FALSE, new String[]{LBL_MSGMODIFY});
        getView().setVisible(Boolean.FALSE, new String[]{PANEL_MSG});

        getView().setVisible(Boolean.TRUE, new String[]{"msgupdatepanelap"});
        getView().setVisible(Boolean.TRUE, new String[]{LBL_MSGSAVE});
        getView().setVisible(Boolean.TRUE, new String[]{LBL_MSGCLOSE});
        getView().setVisible(Boolean.TRUE, new String[]{LBL_LINELABEL1});

        // 构建formshowparam参数对象
        FormShowParameter formShowParameter = new FormShowParameter();
        // 容器内嵌入单据
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetKey);

        // 设置人员id
        formShowParameter.setCustomParam("person", personId);
        // 设置表单标识
        formShowParameter.setFormId(formId);
        // 获取生成的pageid
        String pageId = formShowParameter.getPageId();
        // The page id is read before showForm and kept under "msgPageId", which contactUrgenceSave
        // uses to find this child view when save is clicked.
        this.getPageCache().put("msgPageId", pageId);

        // 打开页面
        getView().showForm(formShowParameter);
    }

    /**
     * Like msgModify, but the current social values are read here and handed to the child form as
     * custom parameters so its fields start filled.
     */
    private void socialModify(String formId, String targetKey, Long personId) {

        getView().setVisible(Boolean.FALSE, new String[]{LBL_SOCIALMODIFY});
        getView().setVisible(Boolean.FALSE, new String[]{PANEL_SOCIAL});

        getView().setVisible(Boolean.TRUE, new String[]{"socialupdatepanelap"});
        getView().setVisible(Boolean.TRUE, new String[]{LBL_SOCIALSAVE});
        getView().setVisible(Boolean.TRUE, new String[]{LBL_SOCIALCLOSE});
        getView().setVisible(Boolean.TRUE, new String[]{LBL_LINELABEL2});
        // 获取人员社交信息
        DynamicObject socialDy = QueryContactData.queryPerSocialInfo(personId);
        // 构建formshowparam参数对象
        FormShowParameter formShowParameter = new FormShowParameter();
        //设置已有数据为默认值
        if (!ObjectUtils.isEmpty(socialDy)) {
            HashMap<String, Object> socialDyMap = new HashMap<>();
            socialDyMap.put("wechat", socialDy.getString("wechat"));
            socialDyMap.put("qq", socialDy.getString("qq"));
            socialDyMap.put("blog", socialDy.getString("blog"));
            socialDyMap.put("facebook", socialDy.getString("facebook"));
            socialDyMap.put("linkin", socialDy.getString("linkin"));
            socialDyMap.put("twitter", socialDy.getString("twitter"));
            socialDyMap.put("yunzhijia", socialDy.getString("yunzhijia"));
            socialDyMap.put("google", socialDy.getString("google"));
            socialDyMap.put("skype", socialDy.getString("skype"));
            socialDyMap.put("whatsapp", socialDy.getString("whatsapp"));
            formShowParameter.setCustomParams(socialDyMap);
        }
        // 容器内嵌入单据
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetKey);

        // 设置人员id
        formShowParameter.setCustomParam("person", personId);
        // 设置表单标识
        formShowParameter.setFormId(formId);
        // 获取生成的pageid
        String pageId = formShowParameter.getPageId();
        this.getPageCache().put("socialPageId", pageId);

        // 打开页面
        getView().showForm(formShowParameter);
    }

    /**
     * Edit-mode switch for the emergency section, prefilling the child with both contacts' names,
     * relations and phones.
     */
    private void urgenceModify(String formId, String targetKey, Long personId) {

        getView().setVisible(Boolean.FALSE, new String[]{LBL_URGENCEMODIFY});
        getView().setVisible(Boolean.FALSE, new String[]{PANEL_URGENCE});

        getView().setVisible(Boolean.TRUE, new String[]{"urgupdatepanelap"});
        getView().setVisible(Boolean.TRUE, new String[]{LBL_URGENCESAVE});
        getView().setVisible(Boolean.TRUE, new String[]{LBL_URGENCECLOSE});
        getView().setVisible(Boolean.TRUE, new String[]{LBL_LINELABEL3});

        // 获取人员紧急联系人信息
        DynamicObject urgenceDy = QueryContactData.queryPerUrgenceInfo(personId);
        // 构建formshowparam参数对象
        FormShowParameter formShowParameter = new FormShowParameter();
        //设置已有数据为默认值
        if (!ObjectUtils.isEmpty(urgenceDy)) {
            HashMap<String, Object> socialDyMap = new HashMap<>();
            socialDyMap.put("e1name", urgenceDy.getString("e1name"));
            // Relations are passed as ids, with 0 standing for no relation, so the child always
            // receives a long for e1relation and e2relation.
            long e1relation = 0;
            if (!ObjectUtils.isEmpty(urgenceDy.getDynamicObject("e1relation"))) {
                e1relation = urgenceDy.getDynamicObject("e1relation").getLong("id");
            }
            socialDyMap.put("e1relation", e1relation);
            socialDyMap.put("e1phone", urgenceDy.getString("e1phone"));
            socialDyMap.put("e2name", urgenceDy.getString("e2name"));
            long e2relation = 0;
            if (!ObjectUtils.isEmpty(urgenceDy.getDynamicObject("e2relation"))) {
                e2relation = urgenceDy.getDynamicObject("e2relation").getLong("id");
            }
            socialDyMap.put("e2relation", e2relation);
            socialDyMap.put("e2phone", urgenceDy.getString("e2phone"));
            formShowParameter.setCustomParams(socialDyMap);
        }
        // 容器内嵌入单据
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetKey);

        // 设置人员id
        formShowParameter.setCustomParam("person", personId);
        // 设置表单标识
        formShowParameter.setFormId(formId);
        // 获取生成的pageid
        String pageId = formShowParameter.getPageId();
        this.getPageCache().put("urgencePageId", pageId);

        // 打开页面
        getView().showForm(formShowParameter);
    }

    /**
     * Exact inverse of the visibility changes in socialModify; it only hides the edit container
     * and does not touch the embedded child view.
     */
    private void socialClose() {

        getView().setVisible(Boolean.TRUE, new String[]{LBL_SOCIALMODIFY});
        getView().setVisible(Boolean.TRUE, new String[]{PANEL_SOCIAL});

        getView().setVisible(Boolean.FALSE, new String[]{"socialupdatepanelap"});
        getView().setVisible(Boolean.FALSE, new String[]{LBL_SOCIALSAVE});
        getView().setVisible(Boolean.FALSE, new String[]{LBL_SOCIALCLOSE});
        getView().setVisible(Boolean.FALSE, new String[]{LBL_LINELABEL2});
    }

    /**
     * Inverse of msgModify's visibility changes, restoring the read-only contact panel and its
     * modify label.
     */
    private void msgClose() {

        getView().setVisible(Boolean.TRUE, new String[]{LBL_MSGMODIFY});
        getView().setVisible(Boolean.TRUE, new String[]{PANEL_MSG});

        getView().setVisible(Boolean.FALSE, new String[]{"msgupdatepanelap"});
        getView().setVisible(Boolean.FALSE, new String[]{LBL_MSGSAVE});
        getView().setVisible(Boolean.FALSE, new String[]{LBL_MSGCLOSE});
        getView().setVisible(Boolean.FALSE, new String[]{LBL_LINELABEL1});
    }

    /**
     * Inverse of urgenceModify's visibility changes.
     */
    private void urgenceClose() {

        getView().setVisible(Boolean.TRUE, new String[]{LBL_URGENCEMODIFY});
        getView().setVisible(Boolean.TRUE, new String[]{PANEL_URGENCE});
        getView().setVisible(Boolean.FALSE, new String[]{"urgupdatepanelap"});
        getView().setVisible(Boolean.FALSE, new String[]{LBL_URGENCESAVE});
        getView().setVisible(Boolean.FALSE, new String[]{LBL_URGENCECLOSE});
        getView().setVisible(Boolean.FALSE, new String[]{LBL_LINELABEL3});
    }

    /**
     * Saves the social edit form by finding the child view through the cached page id, registering
     * its controller listeners and then clicking its "btnsave" button programmatically.
     */
    private void contactSave(Long personId, String pageIdSign) {
        // The cached page id exists only after socialModify has run, which is the only path that
        // makes the social save label visible.
        String PageId = this.getPageCache().get(pageIdSign);
        IFormView childView = this.getView().getView(PageId);
        IFormController formController = (IFormController) childView.getService(IFormController.class);
        formController.registerListener();
        // 获取保存按钮
        Button button = (Button) childView.getControl("btnsave");
        button.click();
        // 显示成功标识
        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "PersonContactEdit_2", "hr-heo-formplugin", new Object[0]));
        // Reloads the display panels from stored data so they show what the child form just saved.
        setConatctData();
        // Only the social key is handled here; other keys refresh the data but leave edit mode
        // open.
        switch (pageIdSign) {
            case "socialPageId":
                getView().updateView(PANEL_SOCIAL);
                socialClose();
                break;
            default:
                break;
        }

        // 刷新侧边栏
        this.getView().getParentView().sendFormAction(this.getView());

        // 刷新侧边栏状态
        if (personId != null) {
            // "heo_reoebpFile" makes pageDataMap gather every section, so the check result covers
            // the whole record rather than only the contact page.
            Map<String, Map<String, Object>> handleCheckResult = this.checkDataByPageKey("heo_reoebpFile", personId);
            // Sidebar failures are only logged, so the save and the panel switch above stay in
            // effect when the refresh fails.
            try {
                this.refreshSidebar(String.valueOf(personId), handleCheckResult);
            } catch (IOException e1) {
                logger.error(e1);
            } catch (HEOValidateException e) {
                logger.error(e);
            }
        }
    }

    /**
     * Saves the contact or emergency edit form by invoking the child's "donothing" operation and
     * reading its OperationResult instead of clicking a button.
     */
    private void contactUrgenceSave(Long personId, String pageIdSign) {
        String PageId = this.getPageCache().get(pageIdSign);
        IFormView childView = this.getView().getView(PageId);
        IFormController formController = (IFormController) childView.getService(IFormController.class);
        formController.registerListener();
        // 执行子页面操作
        OperationResult Pageresult = childView.invokeOperation("donothing");

        // Any error or validation entry, for example one missing required field giving a size of
        // 1, is shown in the parent view and the method returns early, leaving the edit form open
        // for correction.
        if (Pageresult.getAllErrorOrValidateInfo().size() > 0) {
            this.getView().getParentView().showOperationResult(Pageresult, null);
            // 刷新侧边栏
            this.getView().sendFormAction(this.getView().getParentView());
            return;
        }
        // 自定义成功信息
        Pageresult.setMessage(ResManager.loadKDString("保存成功", "PersonContactEdit_2", "hr-heo-formplugin", new Object[0]));
        // 显示操作结果
        this.getView().getParentView().showOperationResult(Pageresult, ResManager.loadKDString("保存", "PersonContactEdit_3", "hr-heo-formplugin", new Object[0]));

        setConatctData();
        // msgPageId and urgencePageId each redraw their own panel and leave edit mode; any other
        // key only refreshes data.
        switch (pageIdSign) {
            case "msgPageId":
                getView().updateView(PANEL_MSG);
                msgClose();
                break;
            case "urgencePageId":
                getView().updateView(PANEL_URGENCE);
                urgenceClose();
                break;
            default:
                break;
        }
        // 刷新侧边栏
        this.getView().getParentView().sendFormAction(this.getView());
        // 刷新侧边栏状态
        if (personId != null) {
            Map<String, Map<String, Object>> handleCheckResult = this.checkDataByPageKey("heo_reoebpFile", personId);
            try {
                this.refreshSidebar(String.valueOf(personId), handleCheckResult);
            } catch (IOException e1) {
                logger.error(e1);
            } catch (HEOValidateException e) {
                logger.error(e);
            }
        }
    }

    /**
     * Refreshes the parent's sidebar in three steps: check counts, the embedded check-result page
     * and the embedded operation log. onbrdId must be a decimal string, since it is parsed to Long
     * for both embedded pages.
     */
    private void refreshSidebar(String onbrdId, Map<String, Map<String, Object>> handleCheckResult) throws IOException, HEOValidateException {
        // 1.刷新侧边栏状态
        Map<String, Integer> countMap = checkItemCount(onbrdId);
        showCountValue(countMap);

        // 2.刷新侧边栏检验结果
        showEmbedPage("heo_registercheck", "flexregistercheck", Long.valueOf(onbrdId), handleCheckResult);

        // 3.刷新日志记录
        showEmbedPage("heo_operationlog", "flexoperationlog", Long.valueOf(onbrdId), null);
    }

    /**
     * Builds the validation parameters from the cached org and entry type and asks the pre-entry
     * validation service for the register-segment counts.
     */
    private Map<String, Integer> checkItemCount(String onbrdId) throws HEOValidateException {
        // 校验事项
        Map<String, Object> pageCache = this.getEnrollPageCache(Long.valueOf(onbrdId));
        Long hubuId = Long.valueOf((String) pageCache.get("org"));
        Long enrollTypeId = Long.valueOf((String) pageCache.get("typeId"));
        Map<String, Object> param = new HashMap<>();
        param.put("org", hubuId);
        param.put("typeId", enrollTypeId);
        // personId is passed here as the original string, while checkDataByPageKey passes it as a
        // Long.
        param.put("personId", onbrdId);
        param.put("segment", SegmentEnum.REGISTER.getName());
        // 检查人员登记校验事项
        IPreEntryValidateService validateService = PreEntryValidateFactory.getPreEntryValidateService();
        return validateService.getRegisterCheckCount(param);
    }

    /**
     * Returns the per-person map from the "heo_reoebpFile" app cache, creating it and filling
     * "org" and "typeId" from the person's info on first use; both ids are stored as strings and
     * the callers parse them with Long.valueOf.
     */
    private Map<String, Object> getEnrollPageCache(Long onbrdId) {
        IHRAppCache appCache = HRAppCache.get("heo_reoebpFile");
        // 根据key取入职到岗缓存
        Map<String, Object> pageCache = (Map<String, Object>) appCache.get(String.valueOf(onbrdId), Map.class);
        if (pageCache == null) {
            pageCache = new HashMap<>();
            appCache.put(String.valueOf(onbrdId), pageCache);
        }
        // 构建值
        Object hrbuId = pageCache.get("org");
        // Both ids are loaded together only when "org" is absent, so a map holding "org" is
        // expected to hold "typeId" too.
        if (hrbuId == null) {
            // 查询到岗人员信息
            DynamicObject personInfo = EnrollPersonInfoServiceHelper.getPersonInfo(onbrdId);
            // 获取HRBU
            DynamicObject hrbu = (DynamicObject) personInfo.get("org");
            // 获取入职类型
            DynamicObject onbrdType = (DynamicObject) personInfo.get("onbrdtype");
            pageCache.put("org", hrbu.getString("id"));
            pageCache.put("typeId", onbrdType.getString("id"));
        }
        // Written back after filling so the app cache holds the entry with both ids, not the empty
        // map stored just above.
        appCache.put(String.valueOf(onbrdId), pageCache);
        return pageCache;
    }

    /**
     * Each of the five keys must be present in countMap, because unboxing a missing Integer into
     * an int throws NullPointerException.
     */
    private void showCountValue(Map<String, Integer> countMap) {
        int count = countMap.get("checkItemCount");
        int passCount = countMap.get("passCount");
        int toSupplyCount = countMap.get("toSupplyCount");
        int faildCount = countMap.get("failCount");
        int typeCount = countMap.get("checkTypeCount");
        // The count labels belong to the parent view, not to this contact form.
        Label countLabel = (Label) this.getView().getParentView().getControl("countlbl");
        Label faildLabel = (Label) this.getView().getParentView().getControl("faildlbl");
        Label sucessLabel = (Label) this.getView().getParentView().getControl("sucesslbl");
        Label toSupplyLabel = (Label) this.getView().getParentView().getControl("tosupplylbl");
        Label typeNumLabel = (Label) this.getView().getParentView().getControl("typenumlbl");
        countLabel.setText(String.valueOf(count));
        sucessLabel.setText(String.valueOf(passCount));
        toSupplyLabel.setText(String.valueOf(toSupplyCount));
        faildLabel.setText(String.valueOf(faildCount));
        typeNumLabel.setText(String.valueOf(typeCount));
    }

    /**
     * 展示内嵌页面
     *
     * @param pageNumber    页面标识
     * @param targetKey     容器标识
     * @param onbrdId       入职申请单ID
     * @param handleCheckResult 侧边栏检验结果
     */
    private void showEmbedPage(String pageNumber, String targetKey, Long onbrdId, Map<String, Map<String, Object>> handleCheckResult) throws IOException {
        // 获取内嵌页面的FormShowParameters
        FormShowParameter contactParameter = PageEmbedUtils.inContainerParameter(pageNumber, targetKey, onbrdId);

        // Only the check-result page receives the result map and a close callback tied to
        // CHECK_RESULT_SIDEBAR; the log page is passed null and gets neither.
        if (handleCheckResult != null) {
            // 侧边栏检验结果传值
            contactParameter.setCustomParam("checkResult", handleCheckResult);
            //设置回调
            contactParameter.setCloseCallBack(new CloseCallBack("kd.hr.heo.formplugin.web.file.PreoebpFilePlugin", CHECK_RESULT_SIDEBAR));
        }

        // 获取父视图
        IFormView parentView = this.getView().getParentView();
        parentView.showForm(contactParameter);
        // The embedded page is shown by the parent view, and the form action is then sent to the
        // parent so it redraws with the new page.
        this.getView().sendFormAction(parentView);
    }

    /**
     * Runs the register-segment checks against data gathered from stored records; returns null
     * when the validation service throws HEOValidateException, which is logged.
     */
    private Map<String, Map<String, Object>> checkDataByPageKey(String pageKey, Long onbrdId) {
        Map<String, Object> pageCache = this.getEnrollPageCache(onbrdId);
        Long hubuId = Long.valueOf((String) pageCache.get("org"));
        Long enrollTypeId = Long.valueOf((String) pageCache.get("typeId"));
        Map<String, Object> params = new HashMap<>();
        params.put("org", hubuId);
        params.put("typeId", enrollTypeId);
        params.put("personId", onbrdId);
        params.put("segment", SegmentEnum.REGISTER.getName());

        // The page key decides how many sections are gathered, following the fall-through chain in
        // pageDataMap.
        Map<String, Object> dataMap = pageDataMap(pageKey, onbrdId);

        params.put("dataMap", dataMap);

        // 校验数据
        IPreEntryValidateService preEntryValidateService = PreEntryValidateFactory.getPreEntryValidateService();
        Map<String, Map<String, Object>> handleCheckResult = null;
        try {
            handleCheckResult = preEntryValidateService.getRegisterCheckResult(params);
        } catch (HEOValidateException e) {
            logger.error(e.getMessage());
        }
        return handleCheckResult;
    }

    /**
     * Gathers stored data starting at the section named by pageKey and falling through to every
     * later section; for "heo_contact_view" that is contact, social relations, education, project
     * and career, keyed by their update-form ids. An unknown key returns an empty map.
     */
    private Map<String, Object> pageDataMap(String pageKey, Long onbrdId) {
        Map<String, Object> dataMap = new HashMap<>();
        // 从当前页面起依次收集后续页面的数据
        switch (pageKey) {
            case "heo_reoebpFile":
            case "heo_personinfo_view":
                DynamicObjectCollection personCollection = getPersonCollection(onbrdId);
                // 地区信息
                DynamicObjectCollection regionInfoCollection = getRegionInfoCollection(onbrdId);

                // For the two top keys the credential data is stored under
                // "heo_percre_update_single"; with "heo_reoebpFile" the fall-through stores it
                // again under "heo_percre_update".
                DynamicObjectCollection percreCollections = getPercreCollection(onbrdId);
                dataMap.put("heo_percre_update_single", percreCollections);
                dataMap.put("heo_personalinfo_update", personCollection);
                dataMap.put("heo_perregion_update", regionInfoCollection);
                // "heo_personinfo_view" stops after person, region and credential data, whereas
                // "heo_reoebpFile" goes on through every later case.
                if (HRStringUtils.equals("heo_personinfo_view", pageKey)) {
                    break;
                }
            case "heo_percre_view":
                // 证件信息
                DynamicObjectCollection percreCollection = getPercreCollection(onbrdId);
                dataMap.put("heo_percre_update", percreCollection);
                if (HRStringUtils.equals("heo_percre_view", pageKey)) {
                    break;
                }
            case "heo_contact_view":
                DynamicObjectCollection contactCollection = getContactCollection(onbrdId);
                dataMap.put("heo_contactmsg_update", contactCollection);
                if (HRStringUtils.equals("heo_contact_view", pageKey)) {
                    break;
                }
            case "heo_socialrel_view":
                // 社交关系
                DynamicObjectCollection socialRelCollection = getSocialRelCollection(onbrdId);
                dataMap.put("heo_socialrel_update", socialRelCollection);
                if (HRStringUtils.equals("heo_socialrel_view", pageKey)) {
                    break;
                }
            case "heo_educationexp_view":
                // 教育经历
                DynamicObjectCollection educationCollection = getEducationCollection(onbrdId);
                dataMap.put("heo_educationexp_update", educationCollection);
                if (HRStringUtils.equals("heo_educationexp_view", pageKey)) {
                    break;
                }
            case "heo_projectexp_view":
                // 项目经历
                DynamicObjectCollection projectCollection = getProjectCollection(onbrdId);
                dataMap.put("heo_projectexp_update", projectCollection);
                if (HRStringUtils.equals("heo_projectexp_view", pageKey)) {
                    break;
                }
            // Last section of the chain, where both branches end the switch.
            case "heo_careerexp_view":
                // 工作经历
                DynamicObjectCollection careerCollection = getCareerCollection(onbrdId);
                dataMap.put("heo_careerexp_update", careerCollection);
                if (HRStringUtils.equals("heo_careerexp_view", pageKey)) {
                    break;
                } else {
                    break;
                }
            default:
                break;
        }
        return dataMap;
    }

    /**
     * Handles the close of the embedded check-result page: it works out the entry id, rechecks the
     * data and, when the action id matches CHECK_RESULT_SIDEBAR, refreshes the sidebar.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String onbrdId = "";
        // 获取入职单ID
        if (getView().getParentView().getFormShowParameter().getCustomParam("enrollid") == null) {
            try {
                Object[] onbrdIds = HRJSONUtils.cast((String) getView().getFormShowParameter().getCustomParam("selectedRowIds"), Object[].class);
                // If the cast fails onbrdId stays "", so Long.valueOf below throws
                // NumberFormatException, which the outer catch logs, and no refresh happens.
                onbrdId = String.valueOf(onbrdIds[0]);
            } catch (Exception e1) {
                logger.error(e1);
            }
        } else {
            onbrdId = (String) getView().getParentView().getFormShowParameter().getCustomParam("enrollid");
        }
        try {
            // The check runs before the action id is examined, so it also runs for callbacks that
            // do nothing afterwards.
            Map<String, Map<String, Object>> handleCheckResult = this.checkDataByPageKey("heo_contact_view", Long.valueOf(onbrdId));
            // 错误信息弹框刷新
            String callStr = closedCallBackEvent.getActionId();
            switch (callStr) {
                case CHECK_RESULT_SIDEBAR:
                    // 显示侧边栏
                    refreshSidebar(onbrdId, handleCheckResult);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Wraps every career record of the entry id; an empty array yields null instead of an empty
     * collection, and the project, social-relation and education helpers follow the same rule.
     */
    private DynamicObjectCollection getCareerCollection(Long onbrdId) {
        DynamicObjectCollection careerCollection = new DynamicObjectCollection();
        DynamicObject[] carrers = CareerExperienceServiceHelper.getAllDataByEnrollId(onbrdId);
        if (carrers.length > 0) {
            for (DynamicObject dynamicObject : carrers) {
                careerCollection.add(dynamicObject);
            }
        } else {
            careerCollection = null;
        }
        return careerCollection;
    }

    private DynamicObjectCollection getProjectCollection(Long onbrdId) {
        DynamicObjectCollection projectCollection = new DynamicObjectCollection();
        DynamicObject[] projects = ProjectExperienceServiceHelper.getAllDataByEnrollId(onbrdId);
        if (projects.length > 0) {
            for (DynamicObject dynamicObject : projects) {
                projectCollection.add(dynamicObject);
            }
        } else {
            projectCollection = null;
        }
        return projectCollection;
    }

    /**
     * Always returns a one-element collection holding whatever the query returned; the region,
     * credential and contact helpers work the same way.
     */
    private DynamicObjectCollection getPersonCollection(Long onbrdId) {
        DynamicObjectCollection personCollection = new DynamicObjectCollection();
        DynamicObject personinfo = QueryPersonData.queryPernontsprop(onbrdId);
        personCollection.add(personinfo);
        return personCollection;
    }

    private DynamicObjectCollection getRegionInfoCollection(Long onbrdId) {
        DynamicObjectCollection regionInfoCollection = new DynamicObjectCollection();
        DynamicObject regionInfo = QueryPerregionData.queryPerregion(onbrdId);
        regionInfoCollection.add(regionInfo);
        return regionInfoCollection;
    }

    private DynamicObjectCollection getPercreCollection(Long onbrdId) {
        DynamicObjectCollection percreCollection = new DynamicObjectCollection();
        DynamicObject precreInfo = QueryPersonData.queryPercre(onbrdId);
        percreCollection.add(precreInfo);
        return percreCollection;
    }

    private DynamicObjectCollection getContactCollection(Long onbrdId) {
        DynamicObjectCollection contactCollection = new DynamicObjectCollection();
        DynamicObject contactInfo = QueryContactData.queryPerContactInfo(onbrdId);
        contactCollection.add(contactInfo);
        return contactCollection;
    }

    private DynamicObjectCollection getSocialRelCollection(Long onbrdId) {
        DynamicObjectCollection socialRelCollection = new DynamicObjectCollection();
        DynamicObject[] socailRels = QuerySocialData.getAllDataByEnrollId(onbrdId);
        if (socailRels.length > 0) {
            for (DynamicObject dynamicObject : socailRels) {
                socialRelCollection.add(dynamicObject);
            }
        } else {
            socialRelCollection = null;
        }
        return socialRelCollection;
    }

    private DynamicObjectCollection getEducationCollection(Long onbrdId) {
        DynamicObjectCollection educationCollection = new DynamicObjectCollection();
        DynamicObject[] educationExps = QueryEducationData.getAllDataByEnrollId(onbrdId);
        if (educationExps.length > 0) {
            for (DynamicObject dynamicObject : educationExps) {
                educationCollection.add(dynamicObject);
            }
        } else {
            educationCollection = null;
        }
        return educationCollection;
    }
}

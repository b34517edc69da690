/*
 * Shows a pre-enrolled person's contact details in three sections (basic contact message, social
 * accounts and emergency contacts) and lets each section be edited in place. Before binding,
 * contact data for the person id in the custom parameter "id" is copied into the message panel's
 * fields and the social and emergency labels, and the modify labels appear only when the
 * enrollment status is "1". A modify click hides the read panel, shows save and close labels,
 * opens an edit form inside a container and stores the child page id in the page cache. Save
 * drives that child form, reloads the data and returns to read mode. It then revalidates the
 * person's registration data and reopens the parent view's check-result and operation-log
 * sidebars, using an enrollment org and type cached per person in an app cache keyed by the parent
 * form.
 */
package kd.hr.heo.formplugin.web.infocollection;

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
import kd.hr.hbp.common.cache.HRPageCache;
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
import kd.hr.heo.formplugin.web.file.PersonContactEdit;
import kd.hr.heo.formplugin.web.util.PageEmbedUtils;

/**
 * @Description: 个人联系信息插件
 */

public class InfoCollectionContactEdit extends HRDataBaseEdit {
    private static final Log logger = LogFactory.getLog(PersonContactEdit.class);
    /**
     * Action id compared in closedCallBack; the sidebar is rebuilt only when the returned action
     * id equals this value.
     */
    private static final String CHECK_RESULT_SIDEBAR = "checkResultSidebar";
    /**
     * Read-only panels of the three sections; each modify method hides its panel and the matching
     * close method shows it again.
     */
    private static final String PANEL_MSG = "msgpanelap";
    private static final String PANEL_SOCIAL = "socialpanelap";
    private static final String PANEL_URGENCE = "urgencepanelap";
    /**
     * Save, close and modify labels act as the buttons of the three sections; registerListener
     * makes all nine of them clickable.
     */
    private static final String LBL_MSGSAVE = "msgsavelab";
    private static final String LBL_MSGCLOSE = "msgcloselab";
    private static final String LBL_MSGMODIFY = "msgmodifylab";
    private static final String LBL_SOCIALSAVE = "socialsavelab";
    private static final String LBL_SOCIALCLOSE = "socialcloselab";
    private static final String LBL_SOCIALMODIFY = "socialmodifylab";
    private static final String LBL_URGENCESAVE = "urgencesavelab";
    private static final String LBL_URGENCECLOSE = "urgencecloselab";
    private static final String LBL_URGENCEMODIFY = "urgencemodifylab";
    /**
     * Divider labels, one per section, visible only while that section is in edit mode.
     */
    private static final String LBL_LINELABEL1 = "linelbl1";
    private static final String LBL_LINELABEL2 = "linelbl2";
    private static final String LBL_LINELABEL3 = "linelbl3";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Every section starts in read mode: save and close labels and all dividers are hidden
        // before data binding.
        getView().setVisible(Boolean.FALSE,new String[]{LBL_MSGSAVE,LBL_MSGCLOSE,LBL_SOCIALSAVE,LBL_SOCIALCLOSE,LBL_URGENCESAVE,LBL_URGENCECLOSE,LBL_LINELABEL1,LBL_LINELABEL2,LBL_LINELABEL3});
        Long personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
        DynamicObject preEnroll=PreEnrollServiceHelper.getPreEenrollInfo(personId);
        // Modify labels are shown only when the enrollment status is the string "1"; any other
        // status keeps all three sections read-only.
        if ("1".equals(preEnroll.getString("enrollstatus"))) {
            getView().setVisible(Boolean.TRUE, new String[]{LBL_MSGMODIFY ,LBL_SOCIALMODIFY,LBL_URGENCEMODIFY});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{LBL_MSGMODIFY ,LBL_SOCIALMODIFY,LBL_URGENCEMODIFY});
        }
        // Runs after the visibility reset, so when no contact record exists the social and
        // emergency panels end up hidden.
        setConatctData();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The divider labels are not registered, so clicks on them never reach click().
        this.addClickListeners(new String[]{LBL_MSGSAVE, LBL_MSGCLOSE, LBL_MSGMODIFY, LBL_SOCIALSAVE,LBL_SOCIALCLOSE,LBL_SOCIALMODIFY,LBL_URGENCESAVE,LBL_URGENCECLOSE,LBL_URGENCEMODIFY});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // The person id is read again from the custom parameter "id" on each click rather than
        // kept in a field.
        Long personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
        switch (source.getKey()) {
            // Message and emergency saves go through contactUrgenceSave, which checks the child
            // form's operation result; the social save goes through contactSave, which clicks the
            // child's save button. Each call passes the page-cache key that the matching modify
            // method stored.
            case LBL_MSGSAVE:
                contactUrgenceSave(personId,"msgPageId");
                break;
            case LBL_MSGCLOSE:
                msgClose();
                break;
            case LBL_MSGMODIFY:
                msgModify("heo_collcontactmsg_update", "msgupdatepanelap", personId);
                break;
            case LBL_SOCIALSAVE:
                contactSave(personId,"socialPageId");
                break;
            case LBL_SOCIALCLOSE:
                socialClose();
                break;
            case LBL_SOCIALMODIFY:
                socialModify("heo_collcontactsol_update", "socialupdatepanelap", personId);
                break;
            case LBL_URGENCESAVE:
                contactUrgenceSave(personId,"urgencePageId");
                break;
            case LBL_URGENCECLOSE:
                urgenceClose();
                break;
            case LBL_URGENCEMODIFY:
                urgenceModify("heo_collcontacturg_update", "urgupdatepanelap", personId);
                break;
            default:
                break;
        }
    }

    /**
     * With a null person id nothing happens. With no contact record only the social and emergency
     * panels are hidden, and the message fields keep whatever values they already had.
     */
    private void setConatctData() {
        Long personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
        if (personId != null) {
            DynamicObject contactData = QueryContactData.queryPerContactInfo(personId);
            if (contactData != null) {
                Container container = this.getView().getControl(PANEL_MSG);
                // The key of every control in the message panel is used both to read contactData
                // and to set the model, so the panel's controls and the contact record's fields
                // share keys.
                List<Control> containers = container.getItems();
                int size = containers.size();
                for (int i = 0; i < size; ++i) {
                    Control control = containers.get(i);
                    String key = control.getKey();
                    Object value;
                    switch (key) {
                        case "liveshow":
                            // Address displays join the division's full name and the street
                            // address with "_". For example, full name X and address "Room 5" give
                            // "X_Room 5". When the division field is empty the display is blank,
                            // even if an address exists.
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
                    // Reference fields come back as DynamicObject; only their id is written to the
                    // model.
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).getLong("id");
                    }
                    this.getView().getModel().setValue(key, value);
                }
                this.showSocialMessage(contactData);
                this.showUrgenceMessage(contactData);
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{PANEL_SOCIAL});
                this.getView().setVisible(Boolean.FALSE, new String[]{PANEL_URGENCE});
            }
        }

    }

    /**
     * Each field key here drives one panel and one label by naming convention, so a new social
     * account needs its key added here and matching controls on the form.
     */
    private void showSocialMessage(DynamicObject contactData) {
        this.showSocialPanel(contactData, "wechat");
        this.showSocialPanel(contactData, "qq");
        this.showSocialPanel(contactData, "blog");
        this.showSocialPanel(contactData, "facebook");
        this.showSocialPanel(contactData, "twitter");
        this.showSocialPanel(contactData, "linkin");
        this.showSocialPanel(contactData, "yunzhijia");
        this.showSocialPanel(contactData, "google");
        this.showSocialPanel(contactData, "skype");
        this.showSocialPanel(contactData, "whatsapp");
    }

    /**
     * The parameter holds a field key. For key "qq" the panel is "qqpanelap" and the label is
     * "labelqq". The panel is shown with the account text only when the field is non-empty;
     * otherwise it is hidden and the label is left untouched.
     */
    private void showSocialPanel(DynamicObject contactData, String count) {
        String name = contactData.getString(count);
        if (!HRStringUtils.isEmpty(name)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{count + "panelap"});
            Label labelname = this.getView().getControl("label" + count);
            labelname.setText(name);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{count + "panelap"});
        }

    }

    private void showUrgenceMessage(DynamicObject contactData) {
        // Prefixes e1 and e2 select the two emergency-contact field groups, such as e1name,
        // e1relation and e1phone.
        this.setUrgenceValue("e1", contactData);
        this.setUrgenceValue("e2", contactData);
    }

    /**
     * Writes six labels per contact: name, left bracket, relation, right bracket, phone caption
     * and phone. Missing parts get empty text rather than being hidden. Example: an empty name,
     * relation X and an empty phone give the localized not-filled text, "(", "X", ")", "" and "".
     */
    private void setUrgenceValue(String name, DynamicObject contactData) {
        String urgenceName = ResManager.loadKDString("未填写", "InfoCollectionContactEdit_0",
                "hr-heo-formplugin", new Object[0]);
        if (!StringUtils.isEmpty(contactData.getString(name + "name"))) {
            urgenceName = contactData.getString(name + "name");
        }
        Label labeleName = this.getView().getControl("label" + name + "name");
        labeleName.setText(urgenceName);
        String labelLeft = "";
        String relation = "";
        String labelRight = "";
        String labelLgPhone = "";
        String phone = "";

        // The brackets are set only together with the relation name, so an empty "()" never
        // appears.
        if(!ObjectUtils.isEmpty(contactData.getDynamicObject(name + "relation"))) {
            labelLeft = "(";
            relation = contactData.getDynamicObject(name + "relation").getString("name");
            labelRight = ")";
        }
        Label labelLbLeft = this.getView().getControl("label" + name + "left");
        labelLbLeft.setText(labelLeft);
        Label labelRelation = this.getView().getControl("label" + name + "relation");
        labelRelation.setText(relation);
        Label labelLbRight = this.getView().getControl("label" + name + "right");
        labelLbRight.setText(labelRight);
        if (!StringUtils.isEmpty(contactData.getString(name + "phone"))) {
            labelLgPhone =  ResManager.loadKDString("电话：", "InfoCollectionContactEdit_1",
                    "hr-heo-formplugin", new Object[0]);
            phone = contactData.getString(name + "phone");
        }
        // The phone caption label is named "labellgphone" plus the prefix, while the other labels
        // put the prefix after "label".
        Label PhoneLglabel = this.getView().getControl("labellgphone" + name);
        PhoneLglabel.setText(labelLgPhone);
        Label labelPhone = this.getView().getControl("label" + name + "phone");
        labelPhone.setText(phone);
    }

    /**
     * Opens the edit form in the targetKey container with the person id as parameter "person". The
     * child's page id is stored under "msgPageId", which contactUrgenceSave reads to find the
     * child view. The save label is hidden until this method runs.
     */
    private void msgModify(String formId, String targetKey, Long personId) {
        this.getView().setVisible(Boolean.FALSE, new String[]{LBL_MSGMODIFY });
        this.getView().setVisible(Boolean.FALSE, new String[]{PANEL_MSG});
        this.getView().setVisible(Boolean.TRUE, new String[]{"msgupdatepanelap"});
        this.getView().setVisible(Boolean.TRUE, new String[]{LBL_MSGSAVE});
        this.getView().setVisible(Boolean.TRUE, new String[]{LBL_MSGCLOSE});
        this.getView().setVisible(Boolean.TRUE, new String[]{LBL_LINELABEL1});
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetKey);
        formShowParameter.setCustomParam("person", personId);
        formShowParameter.setFormId(formId);
        String pageId = formShowParameter.getPageId();
        this.getPageCache().put("msgPageId", pageId);
        this.getView().showForm(formShowParameter);
    }

    private void socialModify(String formId, String targetKey, Long personId) {
        this.getView().setVisible(Boolean.FALSE, new String[]{LBL_SOCIALMODIFY });
        this.getView().setVisible(Boolean.FALSE, new String[]{PANEL_SOCIAL});
        this.getView().setVisible(Boolean.TRUE, new String[]{"socialupdatepanelap"});
        this.getView().setVisible(Boolean.TRUE, new String[]{LBL_SOCIALSAVE});
        this.getView().setVisible(Boolean.TRUE, new String[]{LBL_SOCIALCLOSE});
        this.getView().setVisible(Boolean.TRUE, new String[]{LBL_LINELABEL2});
        // Current social values are passed to the edit form as custom parameters named after the
        // fields. When no record exists, the form gets only the person id.
        DynamicObject socialDy= QueryContactData.queryPerSocialInfo(personId);
        FormShowParameter formShowParameter = new FormShowParameter();
        if(!ObjectUtils.isEmpty(socialDy)){
            Map<String,Object> socialDyMap = new HashMap<>();
            socialDyMap.put("wechat",socialDy.getString("wechat"));
            socialDyMap.put("qq",socialDy.getString("qq"));
            socialDyMap.put("blog",socialDy.getString("blog"));
            socialDyMap.put("facebook",socialDy.getString("facebook"));
            socialDyMap.put("linkin",socialDy.getString("linkin"));
            socialDyMap.put("twitter",socialDy.getString("twitter"));
            socialDyMap.put("yunzhijia",socialDy.getString("yunzhijia"));
            socialDyMap.put("google",socialDy.getString("google"));
            socialDyMap.put("skype",socialDy.getString("skype"));
            socialDyMap.put("whatsapp",socialDy.getString("whatsapp"));
            formShowParameter.setCustomParams(socialDyMap);
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetKey);
        // The person id is set after the bulk setCustomParams call, so that call does not decide
        // whether "person" is present.
        formShowParameter.setCustomParam("person", personId);
        formShowParameter.setFormId(formId);
        String pageId = formShowParameter.getPageId();
        this.getPageCache().put("socialPageId", pageId);
        this.getView().showForm(formShowParameter);
    }

    private void urgenceModify(String formId, String targetKey,  Long personId) {
        this.getView().setVisible(Boolean.FALSE, new String[]{LBL_URGENCEMODIFY });
        this.getView().setVisible(Boolean.FALSE, new String[]{PANEL_URGENCE});
        this.getView().setVisible(Boolean.TRUE, new String[]{"urgupdatepanelap"});
        this.getView().setVisible(Boolean.TRUE, new String[]{LBL_URGENCESAVE});
        this.getView().setVisible(Boolean.TRUE, new String[]{LBL_URGENCECLOSE});
        this.getView().setVisible(Boolean.TRUE, new String[]{LBL_LINELABEL3});
        // Emergency values are passed by field name for the edit form to prefill.
        DynamicObject urgenceDy= QueryContactData.queryPerUrgenceInfo(personId);
        FormShowParameter formShowParameter = new FormShowParameter();
        if(!ObjectUtils.isEmpty(urgenceDy)){
            Map<String,Object> socialDyMap = new HashMap<>();
            socialDyMap.put("e1name",urgenceDy.getString("e1name"));
            // A relation is passed as its id, or as 0 when the relation is empty.
            long e1relation=0;
            if(!ObjectUtils.isEmpty(urgenceDy.getDynamicObject("e1relation"))) {
                 e1relation = urgenceDy.getDynamicObject("e1relation").getLong("id");
            }
            socialDyMap.put("e1relation",e1relation);
            socialDyMap.put("e1phone",urgenceDy.getString("e1phone"));
            socialDyMap.put("e2name",urgenceDy.getString("e2name"));
            long e2relation=0;
            if( !ObjectUtils.isEmpty(urgenceDy.getDynamicObject("e2relation"))){
                e2relation = urgenceDy.getDynamicObject("e2relation").getLong("id");
            }
            socialDyMap.put("e2relation",e2relation);
            socialDyMap.put("e2phone",urgenceDy.getString("e2phone"));
            formShowParameter.setCustomParams(socialDyMap);
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetKey);
        formShowParameter.setCustomParam("person", personId);
        formShowParameter.setFormId(formId);
        String pageId = formShowParameter.getPageId();
        // Stored under "urgencePageId"; contactUrgenceSave uses that key to locate this child view
        // on save.
        this.getPageCache().put("urgencePageId", pageId);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Reverses socialModify's visibility changes. Only visibility is touched here; no data is
     * saved or reloaded.
     */
    private void socialClose() {
        this.getView().setVisible(Boolean.TRUE, new String[]{LBL_SOCIALMODIFY });
        this.getView().setVisible(Boolean.TRUE, new String[]{PANEL_SOCIAL});
        this.getView().setVisible(Boolean.FALSE, new String[]{"socialupdatepanelap"});
        this.getView().setVisible(Boolean.FALSE, new String[]{LBL_SOCIALSAVE});
        this.getView().setVisible(Boolean.FALSE, new String[]{LBL_SOCIALCLOSE});
        this.getView().setVisible(Boolean.FALSE, new String[]{LBL_LINELABEL2});
    }

    /**
     * Reverses msgModify's visibility changes; only visibility is touched here.
     */
    private void msgClose() {
        this.getView().setVisible(Boolean.TRUE, new String[]{LBL_MSGMODIFY });
        this.getView().setVisible(Boolean.TRUE, new String[]{PANEL_MSG});
        this.getView().setVisible(Boolean.FALSE, new String[]{"msgupdatepanelap"});
        this.getView().setVisible(Boolean.FALSE, new String[]{LBL_MSGSAVE});
        this.getView().setVisible(Boolean.FALSE, new String[]{LBL_MSGCLOSE});
        this.getView().setVisible(Boolean.FALSE, new String[]{LBL_LINELABEL1});
    }

    /**
     * Reverses urgenceModify's visibility changes; only visibility is touched here.
     */
    private void urgenceClose() {
        this.getView().setVisible(Boolean.TRUE, new String[]{LBL_URGENCEMODIFY });
        this.getView().setVisible(Boolean.TRUE, new String[]{PANEL_URGENCE});
        this.getView().setVisible(Boolean.FALSE, new String[]{"urgupdatepanelap"});
        this.getView().setVisible(Boolean.FALSE, new String[]{LBL_URGENCESAVE});
        this.getView().setVisible(Boolean.FALSE, new String[]{LBL_URGENCECLOSE});
        this.getView().setVisible(Boolean.FALSE, new String[]{LBL_LINELABEL3});
    }

    /**
     * Saves the social edit form. It looks up the child view by the page id that socialModify
     * cached, clicks the child's btnsave, reloads the contact data and, for the social key,
     * refreshes the panel and leaves edit mode.
     */
    private void contactSave(Long personId, String pageIdSign) {
        String PageId = this.getPageCache().get(pageIdSign);
        IFormView childView = this.getView().getView(PageId);
        // The child controller's listeners are registered before the programmatic click, so that
        // btnsave's click is dispatched to the child form's plugins.
        IFormController formController = childView.getService(IFormController.class);
        formController.registerListener();
        Button button = (Button) childView.getControl("btnsave");
        button.click();
        // Reloads from the stored record after the child's save, so the read panels show the saved
        // values rather than the edit form's values.
        this.setConatctData();
        switch (pageIdSign){
            case "socialPageId":
                this.getView().updateView(PANEL_SOCIAL);
                this.socialClose();
                break;
            default :
                break;
        }

        // After the parent receives this view's actions, the data of every page grouped under
        // heo_reoebpFile is revalidated and the sidebars are rebuilt. Sidebar errors are logged
        // and do not affect the save.
        this.getView().getParentView().sendFormAction(this.getView());
        if (personId != null) {
            Map<String, Map<String, Object>> handleCheckResult = checkDataByPageKey("heo_reoebpFile", personId);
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
     * Saves the message or emergency edit form. It validates through the child view, reports the
     * result on the parent view and, on success, reloads the data and returns the section to read
     * mode before revalidating and rebuilding the sidebars.
     */
    private void contactUrgenceSave(Long personId, String pageIdSign) {
        String PageId = this.getPageCache().get(pageIdSign);
        IFormView childView = this.getView().getView(PageId);
        IFormController formController = childView.getService(IFormController.class);
        formController.registerListener();
        // The child's "donothing" operation supplies the validation result. Any error or
        // validation entry is shown on the parent, and the method returns with the section still
        // in edit mode and no sidebar refresh.
        OperationResult Pageresult=  childView.invokeOperation( "donothing");
        if (Pageresult.getAllErrorOrValidateInfo().size() > 0) {
            this.getView().getParentView().showOperationResult(Pageresult, null);
            this.getView().sendFormAction(this.getView().getParentView());
            return;
        }
        // On success the result message is replaced by the localized saved text and shown on the
        // parent with the localized save caption.
        Pageresult.setMessage(ResManager.loadKDString("保存成功", "InfoCollectionContactEdit_2",
                "hr-heo-formplugin", new Object[0]));
        this.getView().getParentView().showOperationResult(Pageresult, ResManager.loadKDString("保存", "InfoCollectionContactEdit_3",
                "hr-heo-formplugin", new Object[0]));
        this.setConatctData();
        // Only msgPageId and urgencePageId leave edit mode here; any other key would reload the
        // data but leave the section open.
        switch (pageIdSign){
            case "msgPageId":
                this.getView().updateView(PANEL_MSG);
                this.msgClose();
                break;
            case "urgencePageId":
                this.getView().updateView(PANEL_URGENCE);
                this.urgenceClose();
                break;
            default:
                break;
        }

        this.getView().getParentView().sendFormAction(this.getView());
        if (personId != null) {
            Map<String, Map<String, Object>> handleCheckResult = checkDataByPageKey("heo_reoebpFile", personId);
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
     * Rebuilds both sidebar pages in the parent: the check page with the check result, and the log
     * page without one. The id arrives as a string and is parsed back to Long, so a non-numeric id
     * throws NumberFormatException.
     */
    private void refreshSidebar(String onbrdId, Map<String, Map<String, Object>> handleCheckResult) throws IOException, HEOValidateException {
        this.showEmbedPage("heo_registercheck", "flexregistercheck", Long.valueOf(onbrdId), handleCheckResult);
        this.showEmbedPage("heo_operationlog", "flexoperationlog", Long.valueOf(onbrdId), null);
    }

    private Map<String, Integer> checkItemCount(String onbrdId) throws HEOValidateException {
        Map<String, Object> pageCache = this.getEnrollPageCache(Long.valueOf(onbrdId));
        Long hubuId = Long.valueOf((String) pageCache.get("org"));
        Long enrollTypeId = Long.valueOf((String) pageCache.get("typeId"));
        Map<String, Object> param = new HashMap<>();
        param.put("org", hubuId);
        param.put("typeId", enrollTypeId);
        param.put("personId", onbrdId);
        param.put("segment", SegmentEnum.REGISTER.getName());
        IPreEntryValidateService validateService = PreEntryValidateFactory.getPreEntryValidateService();
        return validateService.getRegisterCheckCount(param);
    }

    /**
     * Returns the per-enrollment map cached in the app cache of the parent form, keyed by the
     * enrollment id as a string. It creates the map when absent and fills "org", "buId" and
     * "typeId" with id strings that callers parse with Long.valueOf.
     */
    private Map<String, Object> getEnrollPageCache(Long onbrdId) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        IHRAppCache appCache = HRAppCache.get(formShowParameter.getParentFormId());
        Map<String, Object> pageCache = (Map) appCache.get(String.valueOf(onbrdId), Map.class);
        if (pageCache == null) {
            pageCache = new HashMap();
            appCache.put(String.valueOf(onbrdId), pageCache);
        }

        // Org and type are looked up only while "org" is absent from the map; once it is stored,
        // the person info service is not called again for this id.
        Object hrbuId = pageCache.get("org");
        if (hrbuId == null) {
            DynamicObject personInfo = EnrollPersonInfoServiceHelper.getPersonInfo(onbrdId);
            DynamicObject hrbu = (DynamicObject) personInfo.get("org");
            DynamicObject onbrdType = (DynamicObject) personInfo.get("onbrdtype");
            pageCache.put("buId", hrbu.getString("id"));
            // callers read the business unit back under "org"
            pageCache.put("org", hrbu.getString("id"));
            pageCache.put("typeId", onbrdType.getString("id"));
        }

        // The map is put back after filling, so the cached entry carries any keys added above.
        appCache.put(String.valueOf(onbrdId), pageCache);
        return pageCache;
    }

    private void showCountValue(Map<String, Integer> countMap) {
        int count = (Integer) countMap.get("checkItemCount");
        int passCount = (Integer) countMap.get("passCount");
        int toSupplyCount = (Integer) countMap.get("toSupplyCount");
        int faildCount = (Integer) countMap.get("failCount");
        int typeCount = (Integer) countMap.get("checkTypeCount");
        Label countLabel = this.getView().getParentView().getControl("countlbl");
        Label faildLabel = this.getView().getParentView().getControl("faildlbl");
        Label sucessLabel = this.getView().getParentView().getControl("sucesslbl");
        Label toSupplyLabel = this.getView().getParentView().getControl("tosupplylbl");
        Label typeNumLabel = this.getView().getParentView().getControl("typenumlbl");
        countLabel.setText(String.valueOf(count));
        sucessLabel.setText(String.valueOf(passCount));
        toSupplyLabel.setText(String.valueOf(toSupplyCount));
        faildLabel.setText(String.valueOf(faildCount));
        typeNumLabel.setText(String.valueOf(typeCount));
    }

    /**
     * Opens the page in the parent view's container. The check result and the close callback are
     * attached only when a result exists; the result also goes into the parent's page cache, where
     * the check page opened from a parent page reads it.
     */
    private void showEmbedPage(String pageNumber, String targetKey, Long onbrdId, Map<String, Map<String, Object>> handleCheckResult) throws IOException {
        FormShowParameter contactParameter = PageEmbedUtils.inContainerParameter(pageNumber, targetKey, onbrdId);
        IFormView parentView = this.getView().getParentView();
        if (handleCheckResult != null) {
            new HRPageCache(parentView).put("checkResult", handleCheckResult);
            contactParameter.setCustomParam("checkResult", handleCheckResult);
            contactParameter.setCloseCallBack(new CloseCallBack("kd.hr.heo.formplugin.web.file.PreoebpFilePlugin", "checkResultSidebar"));
        }
        parentView.showForm(contactParameter);
        this.getView().sendFormAction(parentView);
    }

    /**
     * Builds the validation parameters from the cached org and type, the person id, the REGISTER
     * segment and the page data, then asks the validation service for the check result.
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
        // dataMap holds collections keyed by update-form number; pageDataMap decides which pages
        // go in for the given key.
        Map<String, Object> dataMap = pageDataMap(pageKey, onbrdId);
        params.put("dataMap", dataMap);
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
     * Collects the data of the page named by pageKey and of every page after it in the switch. For
     * "heo_contact_view" only heo_collcontactmsg_update is added. For "heo_reoebpFile" no case
     * breaks, so all nine entries are added, from person and region through career experience. An
     * unknown key gives an empty map.
     */
    private Map<String, Object> pageDataMap(String pageKey, Long onbrdId) {
        Map<String, Object> dataMap = new HashMap();
        DynamicObjectCollection contactCollection;
        switch (pageKey) {
            case "heo_personinfo_view":
            case "heo_reoebpFile":
                DynamicObjectCollection personCollection = this.getPersonCollection(onbrdId);
                DynamicObjectCollection regionInfoCollection = this.getRegionInfoCollection(onbrdId);
                DynamicObjectCollection percreCollections = this.getPercreCollection(onbrdId);
                // heo_percre_update_single and heo_percre_update come from the same query; the
                // single variant is added only for the first two keys.
                dataMap.put("heo_percre_update_single", percreCollections);
                dataMap.put("heo_personalinfo_update", personCollection);
                dataMap.put("heo_perregion_update", regionInfoCollection);
                // Each group breaks only when the key is that group's own view key; otherwise it
                // falls through, so a key collects its own group and every group after it.
                if (HRStringUtils.equals("heo_personinfo_view", pageKey)) {
                    break;
                }
            case "heo_percre_view":
                DynamicObjectCollection percreCollection = this.getPercreCollection(onbrdId);
                dataMap.put("heo_percre_update", percreCollection);
                if (HRStringUtils.equals("heo_percre_view", pageKey)) {
                    break;
                }
            case "heo_contact_view":
                contactCollection = this.getContactCollection(onbrdId);
                dataMap.put("heo_collcontactmsg_update", contactCollection);
                if (HRStringUtils.equals("heo_contact_view", pageKey)) {
                    break;
                }
            case "heo_socialrel_view":
                DynamicObjectCollection socialRelCollection = this.getSocialRelCollection(onbrdId);
                dataMap.put("heo_socialrel_update", socialRelCollection);
                if (HRStringUtils.equals("heo_socialrel_view", pageKey)) {
                    break;
                }
            case "heo_educationexp_view":
                DynamicObjectCollection educationCollection = this.getEducationCollection(onbrdId);
                dataMap.put("heo_educationexp_update", educationCollection);
                if (HRStringUtils.equals("heo_educationexp_view", pageKey)) {
                    break;
                }
            case "heo_projectexp_view":
                DynamicObjectCollection projectCollection = this.getProjectCollection(onbrdId);
                dataMap.put("heo_projectexp_update", projectCollection);
                if (HRStringUtils.equals("heo_projectexp_view", pageKey)) {
                    break;
                }
            case "heo_careerexp_view":
                DynamicObjectCollection careerCollection = this.getCareerCollection(onbrdId);
                dataMap.put("heo_careerexp_update", careerCollection);
                if (HRStringUtils.equals("heo_careerexp_view", pageKey)) {
                    break;
                }
        }

        return dataMap;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String onbrdId = "";
        // The id comes from the parent's "enrollid" parameter when present. Otherwise it is the
        // first element of this view's "selectedRowIds" JSON array. If neither yields a numeric
        // id, the parse below throws and the outer catch logs it.
        if (this.getView().getParentView().getFormShowParameter().getCustomParam("enrollid")==null){
            try {
                Object[] onbrdIds = HRJSONUtils.cast((String) this.getView().getFormShowParameter().getCustomParam("selectedRowIds"), Object[].class);
                onbrdId = String.valueOf(onbrdIds[0]);
            } catch (Exception e1) {
                logger.error(e1);
            }
        }else {
            onbrdId = (String) this.getView().getParentView().getFormShowParameter().getCustomParam("enrollid");
        }
        try {
            // The check covers only the contact page's data and runs for every action id, although
            // its result is used only for the sidebar action.
            Map<String, Map<String, Object>> handleCheckResult = this.checkDataByPageKey("heo_contact_view", Long.valueOf(onbrdId));
            String callStr = closedCallBackEvent.getActionId();
            switch (callStr) {
                case CHECK_RESULT_SIDEBAR:
                    // Falling into default only breaks, so no other action is affected.
                    this.refreshSidebar(onbrdId, handleCheckResult);
                default:
                    break;
            }
        } catch (Exception e) {
           logger.error(e);
        }

    }

    /**
     * Returns null rather than an empty collection when there are no rows, so the data map holds
     * null for that page's key; the project, social-relation and education helpers follow the same
     * rule.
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
     * Single-record helpers wrap the query result in a one-element collection without checking it,
     * so their map value is never null.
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

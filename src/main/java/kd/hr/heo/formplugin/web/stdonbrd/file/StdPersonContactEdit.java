/*
 * Shows a person's two emergency contacts as read-only labels and lets the user switch to an
 * embedded edit form to change them. beforeBindData fills the labels from the stored contact
 * record and decides whether the modify label is offered. Clicking modify hides the display panel,
 * opens the edit form inside the update panel and caches the form's page id under urgencePageId.
 * Save finds the child form through that cached id, validates its fields, writes them to
 * heo_contact, refreshes the labels, returns to display mode and reloads the contact view in the
 * parent. Close only switches visibility back, without saving.
 */
package kd.hr.heo.formplugin.web.stdonbrd.file;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.dbquery.QueryContactData;
import kd.hr.heo.business.stdonbrd.StdOnbrdServiceHelper;
import kd.hr.heo.common.util.HEOFormatUtils;
import kd.hr.heo.formplugin.web.util.PageEmbedUtils;

public class StdPersonContactEdit extends HRDataBaseEdit {
    /**
     * Control keys on this form: the save, close and line labels are visible only while editing,
     * and the modify label only while displaying.
     */
    private static final String PANEL_URGENCE = "urgencepanelap";
    private static final String LBL_URGENCESAVE = "urgencesavelab";
    private static final String LBL_URGENCECLOSE = "urgencecloselab";
    private static final String LBL_URGENCEMODIFY = "urgencemodifylab";
    private static final String LBL_LINELABEL3 = "linelbl3";
    private static final Log logger = LogFactory.getLog(StdPersonContactEdit.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Starts in display mode, with the edit-only labels hidden until modify is clicked.
        getView().setVisible(false, LBL_URGENCESAVE, LBL_URGENCECLOSE, LBL_LINELABEL3);
        Long personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
        // Only auditstatus is loaded. When no record is found, the modify label keeps its form
        // default and the contact labels are not filled.
        DynamicObject preEnroll = StdOnbrdServiceHelper.getOriginalDataById(personId, "auditstatus");
        if (preEnroll != null) {
            String auditStatus = preEnroll.getString("auditstatus");
            // The modify label is offered only for audit statuses A and G, and any other status
            // hides it.
            if (!HRStringUtils.equals("A", auditStatus) && !HRStringUtils.equals("G", auditStatus)) {
                getView().setVisible(false, LBL_URGENCEMODIFY);
            } else {
                getView().setVisible(true, LBL_URGENCEMODIFY);
            }
            setConatctData();
        }
        // The parent page's view mode overrides the audit status. If the parent's cached
        // pagestatus equals VIEW, the modify label is hidden even when the status check above
        // showed it.
        if (HRStringUtils.equals(new PageCache(getView().getParentView().getPageId()).get("pagestatus"), OperationStatus.VIEW.toString())) {
            getView().setVisible(false, LBL_URGENCEMODIFY);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these three labels raise click events, and click dispatches on their keys.
        addClickListeners(LBL_URGENCESAVE,
                LBL_URGENCECLOSE,
                LBL_URGENCEMODIFY);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        Long personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
        switch (source.getKey()) {
            case LBL_URGENCESAVE:
                // Save reads the child form through the page id cached by urgenceModify, so it
                // works only after modify has opened that form. A validation failure leaves the
                // edit form open.
                if (validateMustInput("urgencePageId")) {
                    contactSave(personId, "urgencePageId");
                }
                break;
            case LBL_URGENCECLOSE:
                urgenceClose();
                break;
            case LBL_URGENCEMODIFY:
                // Opens heo_stdcontacturg_update inside the urgupdatepanelap container for the
                // current person.
                urgenceModify("heo_stdcontacturg_update", "urgupdatepanelap", personId);
                break;
            default:
                break;
        }
    }

    /**
     * Refills the display labels from the person's contact record, or hides the whole emergency
     * panel when the query returns nothing. A null person id leaves the view unchanged.
     */
    private void setConatctData() {
        Long personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
        if (personId != null) {
            DynamicObject contactData = QueryContactData.queryPerContactInfo(personId);
            if (contactData != null) {
                showUrgenceMessage(contactData);
            } else {
                getView().setVisible(false, PANEL_URGENCE);
            }
        }
    }

    private void showUrgenceMessage(DynamicObject contactData) {
        // Each prefix selects one contact's fields on the record and one matching set of labels on
        // the form.
        setUrgenceValue("e1", contactData);
        setUrgenceValue("e2", contactData);
    }

    /**
     * Keys are built from the prefix. For example, name e1 reads e1name, e1relation and e1phone
     * and writes labele1name, labele1left, labele1relation, labele1right, labellgphonee1 and
     * labele1phone. Every label is set on each call, so text left from an earlier fill is
     * overwritten with blanks.
     */
    private void setUrgenceValue(String name, DynamicObject contactData) {
        // An empty stored name shows a localized placeholder instead of an empty label.
        String urgenceName = ResManager.loadKDString("未填写", "StdPersonContactEdit_0", "hr-heo-formplugin", new Object[0]);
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
        // The parentheses are set only together with a relation, so a missing relation leaves all
        // three labels empty rather than showing bare brackets.
        if (!ObjectUtils.isEmpty(contactData.getDynamicObject(name + "relation"))) {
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
        // The phone caption and number likewise appear only when a phone is stored.
        if (!StringUtils.isEmpty(contactData.getString(name + "phone"))) {
            labelLgPhone = ResManager.loadKDString("电话：", "StdPersonContactEdit_1", "hr-heo-formplugin", new Object[0]);
            phone = contactData.getString(name + "phone");
        }
        Label PhoneLglabel = this.getView().getControl("labellgphone" + name);
        PhoneLglabel.setText(labelLgPhone);
        Label labelPhone = this.getView().getControl("label" + name + "phone");
        labelPhone.setText(phone);
    }

    /**
     * Switches to edit mode and opens formId embedded in targetKey, pre-filling it through custom
     * params. The visibility changes are the exact inverse of urgenceClose.
     */
    private void urgenceModify(String formId, String targetKey, Long personId) {
        getView().setVisible(false, LBL_URGENCEMODIFY, PANEL_URGENCE);
        getView().setVisible(true, "urgupdatepanelap", LBL_URGENCESAVE, LBL_URGENCECLOSE, LBL_LINELABEL3);
        DynamicObject urgenceDy = QueryContactData.queryPerUrgenceInfo(personId);
        FormShowParameter formShowParameter = new FormShowParameter();
        // When no contact is stored, no contact params are set and the child form receives only
        // the person param.
        if (!ObjectUtils.isEmpty(urgenceDy)) {
            Map<String, Object> socialDyMap = new HashMap<>();
            socialDyMap.put("e1name", urgenceDy.getString("e1name"));
            // A missing relation is sent as id 0 rather than left out, so when a record exists
            // both relation keys are always present for the child.
            long e1relation = 0L;
            if (!ObjectUtils.isEmpty(urgenceDy.getDynamicObject("e1relation"))) {
                e1relation = urgenceDy.getDynamicObject("e1relation").getLong("id");
            }
            socialDyMap.put("e1relation", e1relation);
            socialDyMap.put("e1phone", urgenceDy.getString("e1phone"));
            socialDyMap.put("e2name", urgenceDy.getString("e2name"));
            long e2relation = 0L;
            if (!ObjectUtils.isEmpty(urgenceDy.getDynamicObject("e2relation"))) {
                e2relation = urgenceDy.getDynamicObject("e2relation").getLong("id");
            }
            socialDyMap.put("e2relation", e2relation);
            socialDyMap.put("e2phone", urgenceDy.getString("e2phone"));
            formShowParameter.setCustomParams(socialDyMap);
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetKey);
        formShowParameter.setCustomParam("person", personId);
        formShowParameter.setFormId(formId);
        // The page id is read before showForm and cached, so that validation and save can later
        // reach the embedded child view through getView.
        String pageId = formShowParameter.getPageId();
        this.getPageCache().put("urgencePageId", pageId);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Returns to display mode without saving, so edits in the child form are not written anywhere.
     */
    private void urgenceClose() {
        getView().setVisible(true, LBL_URGENCEMODIFY, PANEL_URGENCE);
        getView().setVisible(false, "urgupdatepanelap", LBL_URGENCESAVE, LBL_URGENCECLOSE, LBL_LINELABEL3);
    }

    /**
     * The order matters: the record is written first, setConatctData then re-queries it so the
     * labels show the saved values, and only then does the form return to display mode. The person
     * id comes from the child form's own person param. Only the urgencePageId key triggers the
     * close step.
     */
    private void contactSave(Long personId, String pageIdSign) {
        String PageId = this.getPageCache().get(pageIdSign);
        IFormView childView = this.getView().getView(PageId);
        long person = HRJSONUtils.getLongValOfCustomParam(childView.getFormShowParameter().getCustomParam("person"));
        updateContact(person, pageIdSign);
        setConatctData();
        switch (pageIdSign) {
            case "urgencePageId":
                urgenceClose();
                break;
            default:
                break;
        }
        try {
            // Reloads heo_stdcontact_view in the parent's contactpanelap container so that view
            // also shows the new data. An IOException here is only logged, and the saved record
            // stays as written.
            FormShowParameter contactParameter = PageEmbedUtils.inContainerParameter("heo_stdcontact_view", "contactpanelap", person);
            this.getView().getParentView().showForm(contactParameter);
        } catch (IOException e) {
            logger.error(e);
        }
    }

    /**
     * Returns true only when contact 1 is complete with a valid phone, and contact 2 is either
     * complete with a valid phone or entirely empty. Rules are checked in order, and the first
     * failure shows one error notification and returns false.
     */
    private boolean validateMustInput(String pageIdSign) {
        String PageId = this.getPageCache().get(pageIdSign);
        IFormView childView = this.getView().getView(PageId);
        OrmLocaleValue e1Name = (OrmLocaleValue) childView.getModel().getValue("e1name");
        Object e1Relation = childView.getModel().getValue("e1relation");
        String e1Phone = (String) childView.getModel().getValue("e1phone");
        // All three contact 1 fields are required, and the phone format is checked only once they
        // are present.
        if (HRStringUtils.isEmpty(e1Name.getLocaleValue()) || ObjectUtils.isEmpty(e1Relation) || HRStringUtils.isEmpty(e1Phone)) {
            getView().showErrorNotification(ResManager.loadKDString("请按要求检查字段合规性", "StdPersonContactEdit_2", "hr-heo-formplugin", new Object[0]));
            return false;
        }
        if (!HEOFormatUtils.checkPhone(e1Phone)) {
            getView().showErrorNotification(ResManager.loadKDString("紧急联系人1联系电话格式有误，请重新填写", "StdPersonContactEdit_3", "hr-heo-formplugin", new Object[0]));
            return false;
        }
        OrmLocaleValue e2Name = (OrmLocaleValue) childView.getModel().getValue("e2name");
        Object e2Relation = childView.getModel().getValue("e2relation");
        String e2Phone = (String) childView.getModel().getValue("e2phone");
        boolean e2NameIsEmpty = HRStringUtils.isEmpty(e2Name.getLocaleValue());
        boolean e2RelationIsEmpty = ObjectUtils.isEmpty(e2Relation);
        boolean e2PhoneIsEmpty = HRStringUtils.isEmpty(e2Phone);
        // the second contact must be either completely filled in or completely empty
        boolean e2Check = (e2NameIsEmpty & e2RelationIsEmpty & e2PhoneIsEmpty) || ((!e2NameIsEmpty) & (!e2RelationIsEmpty) & (!e2PhoneIsEmpty));
        // For example, if the name and relation are filled but the phone is blank, both
        // conjunctions are false, and the user is asked to complete or clear contact 2.
        if (!e2Check) {
            getView().showErrorNotification(ResManager.loadKDString("请将紧急联系人2的信息补充完整或清空", "StdPersonContactEdit_4", "hr-heo-formplugin", new Object[0]));
            return false;
        }
        // An empty contact 2 phone passes here, because reaching this point with an empty phone
        // means all three contact 2 fields were empty.
        if (!HEOFormatUtils.checkPhone(e2Phone) && !e2PhoneIsEmpty) {
            getView().showErrorNotification(ResManager.loadKDString("紧急联系人2联系电话格式有误，请重新填写", "StdPersonContactEdit_5", "hr-heo-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Updates the person's existing contact record in place, or creates one with the person id set
     * when none exists. In both cases all six fields are copied from the child form.
     */
    private void updateContact(Long personId, String pageIdSign) {
        String PageId = this.getPageCache().get(pageIdSign);
        IFormView childView = this.getView().getView(PageId);
        HRBaseServiceHelper percontactHelper = new HRBaseServiceHelper("heo_contact");
        DynamicObject contactDy = QueryContactData.queryPerUrgenceInfo(personId);
        if (ObjectUtils.isEmpty(contactDy)) {
            contactDy = new DynamicObject(MetadataServiceHelper.getDataEntityType("heo_contact"));
            contactDy.set("person", personId);
            percontactHelper.saveOne(getContactObject(contactDy, childView));
        } else {
            percontactHelper.updateOne(getContactObject(contactDy, childView));
        }
    }

    /**
     * Copies all six contact fields from the child model. An absent phone stays absent rather
     * than becoming text.
     */
    private static DynamicObject getContactObject(DynamicObject contactDy, IFormView childView) {
        contactDy.set("e1name", childView.getModel().getValue("e1name"));
        contactDy.set("e1relation", childView.getModel().getValue("e1relation"));
        contactDy.set("e1phone", (String) childView.getModel().getValue("e1phone"));
        contactDy.set("e2name", childView.getModel().getValue("e2name"));
        contactDy.set("e2relation", childView.getModel().getValue("e2relation"));
        contactDy.set("e2phone", (String) childView.getModel().getValue("e2phone"));
        return contactDy;
    }
}

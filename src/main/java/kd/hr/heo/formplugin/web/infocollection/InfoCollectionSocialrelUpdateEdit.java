/*
 * Edits one social relation entry for an onboarding candidate. Before binding, it sets the person
 * field from the "id" custom parameter, shows the employee number only when the in-group checkbox
 * is set, and adds a tip naming the candidate's company. Changing the checkbox shows or hides and
 * clears the employee number. Changing the document type or number runs a format check that
 * reports errors without blocking.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.FieldEdit;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.common.util.HEOFormatUtils;

public class InfoCollectionSocialrelUpdateEdit extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 设置人员id
        this.getModel().setValue("person", this.getView().getFormShowParameter().getCustomParam("id"));

        // 员工编号
        Boolean isworkingroup = (Boolean)this.getModel().getValue("isworkingroup");
        // Visibility follows the loaded checkbox value, matching what propertyChanged does on
        // later changes.
        this.getView().setVisible(isworkingroup, "empnumber");

        // 设置是否在集团任职的提示信息
        setWorkGroupTips();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // 是否在集团任职
        if ("isworkingroup".equals(e.getProperty().getName())) {
            boolean isworkexp = (boolean) this.getView().getModel().getValue("isworkingroup");
            if (isworkexp) {
                this.getView().setVisible(true, "empnumber");
            } else {
                this.getView().setVisible(false, "empnumber");
                // Clearing the hidden field keeps a stale employee number from being saved with an
                // unchecked box.
                this.getView().getModel().setValue("empnumber", null);
            }
        }

        // 证件类型、证件号码
        if ("documenttype".equals(e.getProperty().getName()) || "documentnumber".equals(e.getProperty().getName())) {
            changeCertifyTypeAndNumber();
        }
    }

    /**
     * 证件号码校验
     */
    private void changeCertifyTypeAndNumber() {
        DynamicObject certfType = (DynamicObject) this.getView().getModel().getValue("documenttype");
        // A null document number stays null, so the empty check below returns early.
        String idCard = Objects.toString(this.getView().getModel().getValue("documentnumber"), null);
        // The check waits until both the type and the number are present.
        if (certfType == null || HRStringUtils.isEmpty(idCard)) {
            return;
        }
        // The type's id is passed as a string; a non-empty returned message is shown as an error
        // notification while the entered value stays in the model.
        String msg = HEOFormatUtils.certfTypeCheck(certfType.getLong("id") + "", idCard);
        if (!HRStringUtils.isEmpty(msg)) {
            this.getView().showErrorNotification(msg);
        }
    }

    private void setWorkGroupTips() {
        FieldEdit checkBox = this.getView().getControl("isworkingroup");
        // 设置提示
        Tips tips = new Tips();
        tips.setType("text");
        tips.setPlace("right");
        // The tip text is built once at bind time from the candidate's company.
        tips.setContent(new LocaleString(getCompanyName()));
        checkBox.addTips(tips);
    }

    private String getCompanyName() {
        long personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
        DynamicObject info = PreEnrollServiceHelper.getPreEenrollInfo(personId);
        // The generic word for company is used when there is no record or its company name is
        // empty, and the result fills {0} in the localized pattern.
        String company = "公司";
        if (info != null && HRStringUtils.isNotEmpty(info.getString("acompany.name"))) {
            company = info.getString("acompany.name");
        }
        return MessageFormat
                .format(ResManager.loadKDString("该人员也在你即将入职的{0}任职", "InfoCollectionSocialrelUpdateEdit_2",
                        "hr-heo-formplugin", new Object[] {}), company);
    }
}

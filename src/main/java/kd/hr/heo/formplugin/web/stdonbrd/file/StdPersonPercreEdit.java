/*
 * Drives an embedded credential edit form. On load it binds the record to the enroll id, applies
 * the permanent-validity rule, hides the save button and defaults the card name from the parent
 * form's name. It also marks the credential as major when the person has none yet and sets country
 * code visibility. Later changes to ispermanent, credentialstype or code re-run the matching
 * rules. A type or code change also asks a validation service whether the number is already used.
 */
package kd.hr.heo.formplugin.web.stdonbrd.file;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.validate.dataservice.HEOValidateServiceHelper;

public class StdPersonPercreEdit extends HRDataBaseEdit {

    private static final String BTN_SAVE = "btnsave";
    private static final String COUNTRYCODE = "countrycode";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String enrollId = (String) this.getView().getFormShowParameter().getCustomParam("enrollid");
        this.getModel().setValue("person", enrollId);
        permanentChange();
        getView().setVisible(Boolean.FALSE, BTN_SAVE);
        OrmLocaleValue cardname = (OrmLocaleValue) getModel().getValue("cardname");
        // The card name defaults to the parent form's name only when it is empty, so an existing
        // value is kept.
        if (cardname.isEmpty()){
            this.getModel().setValue("cardname", this.getView().getParentView().getModel().getValue("name"));
        }
        isMajorControl();
        setCountryCodeVisible();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        switch (e.getProperty().getName()) {
            case "ispermanent":
                permanentChange();
                break;
            case "credentialstype":
                setCountryCodeVisible();
                checkQuit();
                break;
            case "code":
                checkQuit();
                break;
            default:
                break;
        }
    }

    /**
     * Runs only when both a credential type and a number are present. A tip is shown only when the
     * service returns status N and its isQuit value is anything other than N, and the tip does not
     * block editing.
     */
    private void checkQuit() {
        DynamicObject certfType = (DynamicObject) this.getView().getModel().getValue("credentialstype");
        Object idCardValue = getView().getModel().getValue("code");
        String idCard = idCardValue == null ? null : idCardValue.toString();
        if (certfType == null || HRStringUtils.isEmpty(idCard)) {
            return;
        }
        Map<String, Object> result = HEOValidateServiceHelper.checkIDCardDup(certfType.getLong("id"), idCard);
        if ("N".equals(result.get("status").toString())) {
            String errMsg = (String) result.get("msg");
            if (!HRStringUtils.equals("N", result.get("isQuit").toString())) {
                this.getView().showTipNotification(errMsg);
            }
        }
    }

    private void permanentChange() {
        // A permanent credential has no expiry, so the date is cleared and locked. Unticking the
        // flag only re-enables the field and leaves it empty.
        boolean isworkexp = (Boolean) this.getView().getModel().getValue("ispermanent");
        if (isworkexp) {
            this.getView().setEnable(Boolean.FALSE, "expirationdate");
            this.getView().getModel().setValue("expirationdate", null);
        } else {
            this.getView().setEnable(Boolean.TRUE, "expirationdate");
        }
    }

    /**
     * Checks whether heo_stdpercre_update already holds a credential of this enroll id with
     * ismajor 1. If none exists, this one becomes major by default; otherwise ismajor keeps its
     * current value.
     */
    private void isMajorControl() {
        HRBaseServiceHelper percreHelper = new HRBaseServiceHelper("heo_stdpercre_update");
        String enrollId = (String) this.getView().getFormShowParameter().getCustomParam("enrollid");
        QFilter personFilter = new QFilter("person", "=", Long.valueOf(enrollId));
        QFilter majorFilter = new QFilter("ismajor", "=", "1");
        boolean isExistMajor = percreHelper.isExists(new QFilter[]{personFilter, majorFilter});
        if (!isExistMajor) {
            this.getModel().setValue("ismajor", 1);
        }
    }

    private void setCountryCodeVisible(){
        Object obj = getView().getModel().getValue("credentialstype");
        if (obj == null){
            getView().setVisible(Boolean.FALSE, COUNTRYCODE);
            return;
        }
        DynamicObject dy = (DynamicObject) obj;
        Long id = dy.getLong("id");
        // the country code field only applies to credential type 1020
        if(id.longValue() == 1020L){
            getView().setVisible(Boolean.TRUE, COUNTRYCODE);
        }else{
            getView().setVisible(Boolean.FALSE, COUNTRYCODE);
            // Hiding the field also clears the country code, so a value entered under that type is
            // not kept after switching to another type.
            getView().getModel().setValue(COUNTRYCODE, "");
        }
    }
}

/*
 * Drives an identity-document update form: the save button is hidden at bind time, and the expiry
 * date stays editable only while the long-term flag is off. The issue date is checked against the
 * expiry date whenever either date changes. The region code field is shown only for one credential
 * type, and both beforeBindData and propertyChanged go through setCountryCodeVisible, so its
 * visibility follows the current type both on first display and after edits.
 */
package kd.hr.heo.formplugin.web.file;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * desc: 个人证件更新
 */
public class PersonPercreUpdateEdit extends HRDataBaseEdit {
    private static final String BTN_SAVE = "btnsave";
    private static final String STARTDATE = "issuedate";    //签发日期
    private static final String ENDDATE = "expirationdate";  //有效期至
    private static final String COUNTRYCODE = "countrycode";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{BTN_SAVE});
        setCountryCodeVisible();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_SAVE});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The flag is read on every change, not only when it is the changed field, because the
        // date check below also depends on it; a null value would fail the unboxing cast.
        boolean isworkexp = (boolean) this.getView().getModel().getValue("ispermanent");//是否长期有效
        if ("ispermanent".equals(e.getProperty().getName())) {  //是否长期有效
            if (isworkexp) {
                this.getView().setEnable(Boolean.FALSE, new String[]{ENDDATE}); //有效期至
                // Clearing the end date keeps a long-term document from holding a stale expiry,
                // and the date check below then stays skipped because it needs both dates.
                this.getView().getModel().setValue(ENDDATE, null);
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{ENDDATE});
            }
        }
        // No error is raised for a half-entered range: the check runs only when a date changed,
        // the document is not long-term and both dates are filled in.
        if ((STARTDATE.equals(e.getProperty().getName()) || ENDDATE.equals(e.getProperty().getName()))
                && !isworkexp && this.getModel().getValue(ENDDATE) != null
                && this.getModel().getValue(STARTDATE) != null) {
            calcCarrerLen();
        }
        if ("credentialstype".equals(e.getProperty().getName())) {
            setCountryCodeVisible();
        }
    }

    /**
     * 校验签发日期与有效日期的先后
     */
    private void calcCarrerLen() {
        Date endDate = (Date) this.getView().getModel().getValue(ENDDATE);
        Date startDate = (Date) this.getView().getModel().getValue(STARTDATE);
        if (HRDateTimeUtils.dayAfter(startDate, endDate)) { //签发日期晚于有效日期时提示
            // The message goes to the parent view, and sendFormAction pushes it there because this
            // form sits inside that view; the entered dates are left unchanged.
            this.getView().getParentView().showErrorNotification(ResManager.loadKDString("签发日期不可晚于有效日期，请重新选择",
                    "PersonPercreUpdateEdit_0", "hr-heo-formplugin", new Object[0]));
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * desc: 按证件类型控制地区代码显示
     */
    private void setCountryCodeVisible() {
        Object obj = this.getView().getModel().getValue("credentialstype");
        if (null == obj) {
            this.getView().setVisible(Boolean.FALSE, new String[]{COUNTRYCODE});
        } else {
            DynamicObject dy = (DynamicObject) obj;
            Long id = dy.getLong("id");
            if (id.longValue() == 1020L) {
                this.getView().setVisible(Boolean.TRUE, new String[]{COUNTRYCODE});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{COUNTRYCODE});
                // The hidden region code is cleared so a value picked under the matching type is
                // not kept after switching types.
                this.getView().getModel().setValue(COUNTRYCODE, "");
            }
        }
    }
}

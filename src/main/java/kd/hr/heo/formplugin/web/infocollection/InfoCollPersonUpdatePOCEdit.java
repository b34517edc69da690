/*
 * Edits a person's collected profile in an HR form. Before binding, it takes the person id passed
 * by the caller and copies that person's region, basic and identity records into the form. It then
 * sets field rules from nationality. After that, changes to nationality, birthday, work experience
 * and the permanent-residence flag each run a handler that toggles visibility, required flags and
 * enablement, and fills derived values such as age and credential type. Nationality drives most of
 * the shared state: folk, political status, native place and residence are shown only for the id
 * held in NATIONALITY_CHINA, and for any other nationality the credential type is locked and
 * chosen from the permanent-residence flag.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.dbquery.QueryPerregionData;
import kd.hr.heo.business.dbquery.QueryPersonData;
import kd.hr.heo.common.util.CalculateAgeUtil;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;

public class InfoCollPersonUpdatePOCEdit extends HRDataBaseEdit {
    private static final Log logger = LogFactory.getLog(InfoCollPersonUpdateEdit.class);
    private static final String NATIONALITY = "nationality";
    private static final String NATIONALITY_CHINA = "1010";
    private static final String FOLK = "folk";
    private static final String BIRTHDAY = "birthday";
    private static final String FOLK_HAN = "1010";
    private static final String FIELD_ISSTAYFOREVER = "isstayforever";
    private static final String FIELD_CERTIFICATETYPE = "credentialstype";
    private static final String FIELD_CERTIFICATENUMBER = "code";
    /**
     * Field names copied from the person's region record into the form by setPersonInfo.
     */
    private static final String[] perRegions = new String[]{"nativeplace", "politicalstatus", "party", "joinpartydate", "religion", "birthplace", "regresidence", "regresidencena"};
    /**
     * Field names copied from the person's basic record, including nationality, which
     * setNationality then reads from that same record.
     */
    private static final String[] perNontsprops = new String[]{"name", "nameen", "formername", "nativename", "title", "birthday", "height", "bloodtype", "beginservicedate", "healthstatus", "marriagestatus", "procreatstatus", "gender", "age", "constellation", "zodiac", "nationality", "folk", "isworkexp", "nativenameen"};

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The person's data is loaded first, so controlField's nationality check runs on the form
        // as filled from those records.
        this.setPersonInfo();
        this.controlField();
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only these four fields have handlers; any other property change gets nothing beyond the
        // base class handling.
        switch (e.getProperty().getName()) {
            case NATIONALITY:
                this.changeNationality();
                break;
            case BIRTHDAY:
                this.changeBirthday();
                break;
            case "isworkexp":
                this.changeWorkExp();
                break;
            case FIELD_ISSTAYFOREVER:
                this.stayForeverChange();
                break;
        }
    }

    /**
     * 变更国籍时的操作
     */
    private void changeNationality() {
        DynamicObject nationality = (DynamicObject) this.getModel().getValue(NATIONALITY);
        // A null nationality counts as no match, so folk becomes optional and cleared, and the
        // four China-only fields are hidden.
        boolean isChina = nationality != null && HRStringUtils.equals(nationality.getString("id"), NATIONALITY_CHINA);
        FieldEdit folkField = (FieldEdit) this.getControl(FOLK);
        folkField.setMustInput(isChina);
        if (isChina) {
            // Folk is defaulted to the same id string held in NATIONALITY_CHINA; for no match it
            // is cleared, so no value stays in a hidden field.
            this.getModel().setValue(FOLK, NATIONALITY_CHINA);
        } else {
            this.getModel().setValue(FOLK, null);
        }
        this.getView().setVisible(isChina, new String[]{FOLK});
        this.getView().setVisible(isChina, new String[]{"politicalstatus"});
        this.getView().setVisible(isChina, new String[]{"nativeplace"});
        this.getView().setVisible(isChina, new String[]{"regresidencena"});
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // With no nationality the permanent-residence flag is shown and the credential type is
        // left as it is.
        if (nationality == null) {
            view.setVisible(Boolean.TRUE, new String[]{FIELD_ISSTAYFOREVER});
        } else {
            // Same check as isChina, done on the numeric id: for a match the permanent-residence
            // flag is reset to false and hidden, and the credential type can be picked freely.
            if (nationality.getLong("id") == 1010L) {
                model.setValue(FIELD_ISSTAYFOREVER, false);
                view.setVisible(Boolean.FALSE, new String[]{FIELD_ISSTAYFOREVER});
                view.setEnable(Boolean.TRUE, new String[]{FIELD_CERTIFICATETYPE});
            } else {
                // For any other nationality the credential type is locked and derived from the
                // flag: true gives type 755666019866902528 and false gives 1020, the same mapping
                // stayForeverChange and controlField use.
                boolean isStayForever = (Boolean) model.getValue(FIELD_ISSTAYFOREVER);
                view.setEnable(Boolean.FALSE, new String[]{FIELD_CERTIFICATETYPE});
                view.setVisible(Boolean.TRUE, new String[]{FIELD_ISSTAYFOREVER});
                if (isStayForever) {
                    model.setValue(FIELD_CERTIFICATETYPE, 755666019866902528L);
                } else {
                    model.setValue(FIELD_CERTIFICATETYPE, 1020L);
                }
            }
        }

    }

    /**
     * 变更永久居住时的操作
     */
    private void stayForeverChange() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Keeps the credential type locked and re-derives it from the flag, then clears the
        // credential number in both cases, since any number was entered for the previous type.
        boolean stayForever = (Boolean) model.getValue(FIELD_ISSTAYFOREVER);
        view.setEnable(Boolean.FALSE, new String[]{FIELD_CERTIFICATETYPE});
        if (stayForever) {
            model.setValue(FIELD_CERTIFICATETYPE, 755666019866902528L);
            model.setValue(FIELD_CERTIFICATENUMBER, null);
        } else {
            model.setValue(FIELD_CERTIFICATETYPE, 1020L);
            model.setValue(FIELD_CERTIFICATENUMBER, null);
        }

    }

    /**
     * 变更工作经历时的操作
     */
    private void changeWorkExp() {
        // With work experience on, the start-of-service date becomes editable and required; with
        // it off, the date is locked, made optional and cleared, so no date stays on a person
        // marked without experience.
        boolean isworkexp = (Boolean) this.getView().getModel().getValue("isworkexp");
        if (isworkexp) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"beginservicedate"});
            FieldEdit field = (FieldEdit) this.getControl("beginservicedate");
            field.setMustInput(true);
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"beginservicedate"});
            FieldEdit field = (FieldEdit) this.getControl("beginservicedate");
            field.setMustInput(false);
            this.getView().getModel().setValue("beginservicedate", (Object) null);
        }

    }

    /**
     * 变更出生日期
     */
    private void changeBirthday() {
        Object birthday = this.getView().getModel().getValue(BIRTHDAY);

        try {
            // An empty birthday sets age to 0 rather than keeping the old age.
            if (ObjectUtils.isEmpty(birthday)) {
                this.getView().getModel().setValue("age", 0);
            } else {
                // The date is formatted as yyyy-MM-dd text (1 May 1990 becomes "1990-05-01") for
                // CalculateAgeUtil.getAgeByBirth; a ParseException is only logged and age keeps
                // its previous value.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                this.getView().getModel().setValue("age", CalculateAgeUtil.getAgeByBirth(format.format((Date) birthday)));
            }
        } catch (ParseException ex) {
            logger.error(ex);
        }

    }

    /**
     * 获取入职信息
     */
    private void setPersonInfo() {
        // The caller passes the person id as the custom parameter "id"; it is written to the
        // person field even when null, and nothing else loads without it.
        Long personId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        this.getView().getModel().setValue("person", personId);
        if (personId != null) {
            DynamicObject perNontsprop = QueryPersonData.queryPernontsprop(personId);
            DynamicObject perIdentity = QueryPersonData.queryPeridentity(personId);
            DynamicObject perRegion = QueryPerregionData.queryPerregion(personId);
            // Each record is copied only if found, using the field-name lists above; identity
            // fields are copied only when the basic record exists too.
            if (perRegion != null) {
                InfoCollectionUtils.putValueToMap(this.getView(), perRegion, perRegions);
            }
            if (perNontsprop != null) {
                InfoCollectionUtils.putValueToMap(this.getView(), perNontsprop, perNontsprops);
                // Without work experience the start-of-service date is made optional, matching
                // what changeWorkExp does on a change.
                if (!perNontsprop.getBoolean("isworkexp")) {
                    FieldEdit field = (FieldEdit) this.getControl("beginservicedate");
                    field.setMustInput(false);
                }
                this.setNationality(perNontsprop);
                String[] perIdentitys = new String[]{"credentialstype", "code"};
                if (perIdentity != null) {
                    InfoCollectionUtils.putValueToMap(this.getView(), perIdentity, perIdentitys);
                }
            }
        }

    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 设置国籍
     */
    private void setNationality(DynamicObject perNontsprop) {
        DynamicObject nationalityObject = perNontsprop.getDynamicObject(NATIONALITY);
        // A missing nationality is treated as a match, so the China-only fields are shown and
        // required by default.
        boolean isChina = true;
        if (nationalityObject != null) {
            isChina = HRStringUtils.equals(nationalityObject.getString("id"), NATIONALITY_CHINA);
        }

        // Required flags are only switched on here, never off; for other nationalities the fields
        // are just hidden.
        if (isChina) {
            FieldEdit field = (FieldEdit) this.getControl(FOLK);
            field.setMustInput(true);
            FieldEdit politicalField = (FieldEdit) this.getControl("politicalstatus");
            politicalField.setMustInput(true);
            FieldEdit nativeField = (FieldEdit) this.getControl("nativeplace");
            nativeField.setMustInput(true);
            FieldEdit rField = (FieldEdit) this.getControl("regresidencena");
            rField.setMustInput(true);
        }

        this.getView().setVisible(isChina, new String[]{FOLK});
        this.getView().setVisible(isChina, new String[]{"politicalstatus"});
        this.getView().setVisible(isChina, new String[]{"nativeplace"});
        this.getView().setVisible(isChina, new String[]{"regresidencena"});
    }

    /**
     * Returns the full name of the administrative division with the given id, or an empty string
     * when the id is empty or no row matches; a non-numeric id makes Long.valueOf throw
     * NumberFormatException.
     */
    private String getAdminDivisionName(String adminId) {
        String adminName = "";
        if (HRStringUtils.isEmpty(adminId)) {
            return adminName;
        } else {
            ORM orm = ORM.create();
            QFilter filter = new QFilter("id", "=", Long.valueOf(adminId));
            QFilter[] filters = new QFilter[]{filter};
            // The filter is on id, so the first returned row is taken as the match.
            List<DynamicObject> dynamicObjects = orm.query("bd_admindivision", "id,name,fullname,country.id,country.name", filters, "id asc");
            if (!dynamicObjects.isEmpty()) {
                DynamicObject dynamicObject = (DynamicObject) dynamicObjects.get(0);
                adminName = dynamicObject.getString("fullname");
            }

            return adminName;
        }
    }

    /**
     * 控制字段
     */
    private void controlField() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // A model id of 0 gates the writes below: the flag and credential type are set only then,
        // while visibility and enablement are applied for any id.
        long billId = (Long) model.getValue("id");
        // When no nationality is set nothing changes, leaving the form's default visibility and
        // enablement.
        if (model.getValue(NATIONALITY) != null) {
            DynamicObject national = (DynamicObject) model.getValue(NATIONALITY);
            if (1010L == national.getLong("id")) {
                if (billId == 0L) {
                    model.setValue(FIELD_ISSTAYFOREVER, false);
                }
                view.setVisible(Boolean.FALSE, new String[]{FIELD_ISSTAYFOREVER});
                view.setEnable(Boolean.TRUE, new String[]{FIELD_CERTIFICATETYPE});
            } else {
                view.setEnable(Boolean.FALSE, new String[]{FIELD_CERTIFICATETYPE});
                if (billId == 0L) {
                    // Same mapping as changeNationality: permanent residence gives
                    // 755666019866902528, otherwise 1020.
                    boolean isStayForever = (Boolean) model.getValue(FIELD_ISSTAYFOREVER);
                    if (isStayForever) {
                        model.setValue(FIELD_CERTIFICATETYPE, 755666019866902528L);
                    } else {
                        model.setValue(FIELD_CERTIFICATETYPE, 1020L);
                    }
                }
            }
        }

    }
}

/*
 * Fills a person detail form before its data is bound. It loads the person's personal-info record
 * and identity record through QueryPersonData and copies the listed properties into the model. It
 * then sets whether the service-start-date and folk fields are visible and required. putValueToMap
 * writes referenced objects as their ids and missing values as an empty string. Nothing in this
 * plugin saves data.
 */
package kd.hr.heo.formplugin.web.file;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.FieldEdit;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.dbquery.QueryPersonData;

/**
 * @Description 姓名、证件、个人信息，其他信息详情
 * kd.hr.heo.formplugin.web.file.PersonInfoEdit
 */
public class PersonInfoEdit extends HRDataBaseEdit {
    private static final String NATIONALITY = "nationality";
    private static final String NATIONALITY_CHINA = "1010";
    private static final String FOLK = "folk";//民族
    /**
     * Each key is read from the personal-info record and written to the model field of the same
     * name, in this order.
     */
    private static final String[] perNontsprops = new String[]{"name", "nameen", "formername", "nativename",
            "title", "birthday", "age", "height", "bloodtype", "beginservicedate", "healthstatus", "marriagestatus", "procreatstatus",
            "nationality", "gender", "constellation", "zodiac", "folk", "isworkexp", "nativenameen"};//个人信息

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //设置信息
        setPersonInfo();
    }
    /**
     * Everything depends on the "person" custom parameter: without it, or without a personal-info
     * record, no values are set. The identity record is loaded every time but copied only when a
     * personal-info record also exists.
     */
    private void setPersonInfo() {
        Long personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
        if (personId != null) {
            DynamicObject perNontsprop = QueryPersonData.queryPernontsprop(personId);
            DynamicObject perIdentity = QueryPersonData.queryPeridentity(personId);
            if (perNontsprop != null) {
                //个人信息赋值
                putValueToMap(perNontsprop, perNontsprops);
                //判断是否有工作经历
                if (!perNontsprop.getBoolean("isworkexp")) {
                    FieldEdit field = (FieldEdit) this.getControl("beginservicedate");
                    field.setMustInput(false);
                }
                //国籍
                setNationality(perNontsprop);
                //证件信息
                String[] perIdentitys = new String[]{"credentialstype", "code"};
                if (perIdentity != null) {
                    putValueToMap(perIdentity, perIdentitys);
                }
                //设置参加工作时间可见
                Boolean isworkexp = perNontsprop.getBoolean("isworkexp");
                // The same flag drives visibility, so the start date is shown exactly when the
                // record says the person has work experience.
                this.getView().setVisible(isworkexp, "beginservicedate");
            }
        }
    }

    /**
     * @Description : 设置国籍时民族必填可见
     */
    private void setNationality(DynamicObject perNontsprop) {
        DynamicObject nationalityObject = perNontsprop.getDynamicObject(NATIONALITY);
        // The id is compared as a string with NATIONALITY_CHINA; a missing nationality counts as
        // not matching. The required flag is only ever turned on here, never cleared.
        boolean isChina = nationalityObject != null && HRStringUtils.equals(nationalityObject.getString("id"), NATIONALITY_CHINA);
        if (isChina) {
            FieldEdit field = (FieldEdit) this.getControl(FOLK);
            field.setMustInput(true);
        }
        // Folk is visible exactly when the nationality matches, whether or not it was made
        // required.
        this.getView().setVisible(isChina, FOLK);
    }

    /**
     * @param dy 信息动态对象
     * @Description : 把值放到模型中
     */
    private void putValueToMap(DynamicObject dy, String[] fileds) {
        // Example: a referenced object with id 1010 is written as the Long 1010, a null value as
        // "", and a Date is written unchanged.
        for (int i = 0; i < fileds.length; i++) {
            Object value = dy.get(fileds[i]);
            if (value == null) {
                this.getView().getModel().setValue(fileds[i], "");
            } else if (value instanceof DynamicObject) {
                Long id = ((DynamicObject) value).getLong("id");
                this.getView().getModel().setValue(fileds[i], id);
            } else {
                this.getView().getModel().setValue(fileds[i], value);
            }
        }
    }
}

/*
 * Editable form for a person's name, identity and personal details. After binding, it hides the
 * save button, fills the "person" model field with pre-enrollment data, and copies the
 * personal-info and identity records into the model through InfoCollectionUtils.putValueToMap.
 * Property changes keep derived values in step: birthday recomputes age, constellation and zodiac;
 * isworkexp toggles the start-date field and the parent view's career-experience container;
 * nationality sets folk's required flag, default value and visibility. Each click reaching the
 * plugin saves perNontsprops to heo_personalinfo through QueryPersonData.updatePernontsprop.
 */
package kd.hr.heo.formplugin.web.file;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.dbquery.QueryPersonData;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.common.util.CalculateAgeUtil;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;

/**
 * @Description 姓名、证件、个人信息，其他信息编辑
 * kd.hr.heo.formplugin.web.file.PersonInfoUpdateEdit
 */
public class PersonInfoUpdateEdit extends HRDataBaseEdit {
    private static final Log logger = LogFactory.getLog(PersonInfoUpdateEdit.class);
    private static final String BTN_SAVE = "btnsave";//保存按钮
    private static final String BIRTHDAY = "birthday";//出生日期
    private static final String NATIONALITY = "nationality";
    private static final String NATIONALITY_CHINA = "1010";
    private static final String FOLK = "folk";//民族
    private static final String FOLK_HAN = "1010";//汉族
    /**
     * These keys are both loaded into the model and passed to the save call; the credential fields
     * loaded in setPersonInfo are not listed here, so they are not included in the save.
     */
    private static final String[] perNontsprops = new String[]{"name", "nameen", "formername", "nativename",
            "title", "birthday", "height", "bloodtype", "beginservicedate", "healthstatus", "marriagestatus", "procreatstatus",
            "gender", "age", "constellation", "zodiac", "nationality", "folk", "isworkexp", "nativenameen"};//个人信息
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册事件
        this.addClickListeners(BTN_SAVE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        //保存
        updatePersonInfo();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置保存隐藏
        getView().setVisible(Boolean.FALSE, BTN_SAVE);
        // The model is filled after the base data is bound, so these values replace whatever
        // binding put into the same fields.
        setPersonInfo();
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // The NATIONALITY case can be used as a switch label because it is a compile-time constant
        // string; property names not listed here are ignored.
        switch (key) {
            case "birthday":
                //出生日期校验
                changeBirthday();
                break;
            case "isworkexp":
                //参加工作校验
                changeWorkExp();
                break;
            case NATIONALITY:
                //国籍改变
                changeNationality();
                break;
            default:
                break;
        }
    }

    /**国籍改变<br>
     * void
     */
    private void changeNationality() {
        DynamicObject nationality =(DynamicObject)this.getModel().getValue(NATIONALITY);
        // The nationality id is compared as a string with NATIONALITY_CHINA; an empty nationality
        // counts as not matching.
        boolean isChina = nationality != null && HRStringUtils.equals(nationality.getString("id"), NATIONALITY_CHINA);
        FieldEdit folkField = (FieldEdit) this.getControl(FOLK);
        folkField.setMustInput(isChina);
        // Each nationality change overwrites folk: it is set to FOLK_HAN on a match and cleared
        // otherwise, so an earlier choice is lost either way.
        if(isChina){
            this.getModel().setValue(FOLK, FOLK_HAN);
        }else {
            this.getModel().setValue(FOLK, null);
        }
        this.getView().setVisible(isChina, FOLK);
    }

    /**
     * @Description : 出生日期校验
     */
    private void changeBirthday() {
        Object birthday = this.getView().getModel().getValue(BIRTHDAY);
        try {
            // Clearing the birthday resets age to 0 but leaves constellation and zodiac at their
            // previous values.
            if (ObjectUtils.isEmpty(birthday)) {
                this.getView().getModel().setValue("age", 0);
            } else {
                // Age is computed from the date rendered as yyyy-MM-dd text. If that parse throws,
                // the exception is only logged, and the constellation and zodiac updates after it
                // are skipped.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                this.getView().getModel().setValue("age", CalculateAgeUtil.getAgeByBirth(format.format((Date) birthday)));
                this.getView().getModel().setValue("constellation", CalculateAgeUtil.setConstellation((Date) birthday));
                this.getView().getModel().setValue("zodiac", CalculateAgeUtil.setSymbolicanimals((Date) birthday));
            }
        } catch (ParseException e) {
            logger.error(e);
        }
    }

    /**
     * @Description : 参加工作校验
     */
    private void changeWorkExp() {
        // The value is cast straight to a primitive boolean, so isworkexp must hold a value when
        // this runs.
        boolean isworkexp = (boolean) this.getView().getModel().getValue("isworkexp");
        // The career-experience container belongs to the parent view. The parent is therefore
        // refreshed and its actions are sent explicitly at the end, so the collapse change reaches
        // the page.
        Container advcon = (Container) this.getView().getParentView().getControl("advcarrerexp");
        if (isworkexp) {
            this.getView().setEnable(true, new String[]{"beginservicedate"});
            FieldEdit field = (FieldEdit) this.getControl("beginservicedate");
            field.setMustInput(true);
            advcon.setCollapse(false);
        } else {
            this.getView().setEnable(false, new String[]{"beginservicedate"});
            FieldEdit field = (FieldEdit) this.getControl("beginservicedate");
            field.setMustInput(false);
            // Unchecking work experience clears the start date, so an old date is not kept in the
            // model and passed to the save.
            this.getView().getModel().setValue("beginservicedate", null);
            advcon.setCollapse(true);
        }
        this.getView().setVisible(isworkexp, "beginservicedate");
        this.getView().getParentView().updateView("advcarrerexp");
        this.getView().sendFormAction(this.getView().getParentView());
    }

    private void setPersonInfo() {
        Long personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
        if (personId != null) {
            // The person reference comes from the pre-enrollment service, not from the
            // personal-info record loaded next.
            this.getView().getModel().setValue("person", PreEnrollServiceHelper.getPreEenrollInfo(personId));
            DynamicObject perNontsprop = QueryPersonData.queryPernontsprop(personId);
            DynamicObject perIdentity = QueryPersonData.queryPeridentity(personId);
            if (perNontsprop != null) {
                //个人信息赋值
                InfoCollectionUtils.putValueToMap(this.getView(), perNontsprop, perNontsprops);
                //判断是否有工作经历
                if (!perNontsprop.getBoolean("isworkexp")) {
                    FieldEdit field = (FieldEdit) this.getControl("beginservicedate");
                    field.setMustInput(false);
                }
                //证件信息
                String[] perIdentitys = new String[]{"credentialstype", "code"};
                if (perIdentity != null) {
                    InfoCollectionUtils.putValueToMap(this.getView(), perIdentity, perIdentitys);
                }
                //设置参加工作时间可见
                Boolean isworkexp = perNontsprop.getBoolean("isworkexp");
                this.getView().setVisible(isworkexp, "beginservicedate");
            }
        }
    }

    /**
     * @Description : 保存更新数据
     */
    private void updatePersonInfo() {
        Long personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
        // Without a person id the save is skipped silently.
        if (personId != null) {
            QueryPersonData.updatePernontsprop(personId, "heo_personalinfo", perNontsprops, this.getView());
        }
    }
}

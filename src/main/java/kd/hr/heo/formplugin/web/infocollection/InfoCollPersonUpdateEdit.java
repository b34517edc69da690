/*
 * Backs the employee basic-information form. On bind, it reads the person id from the form's
 * custom parameters and loads three records for that person through QueryPersonData and
 * QueryPerregionData. It then copies the listed fields from those records into the model. Edits to
 * birthday, work experience, nationality, party and political status then recompute age or switch
 * which dependent fields are visible, enabled or required. Nationality decides whether folk,
 * political status, native place and registered residence appear, and political status decides
 * whether the party fields appear.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.dbquery.QueryPerregionData;
import kd.hr.heo.business.dbquery.QueryPersonData;
import kd.hr.heo.common.util.CalculateAgeUtil;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;

/**
 * @Description 员工基本信息
 */
public class InfoCollPersonUpdateEdit extends HRDataBaseEdit {
    private static final Log logger = LogFactory.getLog(InfoCollPersonUpdateEdit.class);
    private static final String NATIONALITY = "nationality";//国籍
    /**
     * Compared with the nationality record's id read as a string, not with its number.
     */
    private static final String NATIONALITY_CHINA = "1010";//国籍-中国
    private static final String FOLK = "folk";//民族
    private static final String BIRTHDAY="birthday";
    /**
     * Written straight into the folk field when the nationality is China.
     */
    private static final String FOLK_HAN = "1010";//民族-汉族
    /**
     * 地区信息字段
     */
    private static final String []  perRegions={"nativeplace","politicalstatus","party","joinpartydate","religion"
            ,"birthplace","regresidence","regresidencena"};
    /**
     * Fields copied from the record that QueryPersonData.queryPernontsprop returns.
     */
    private static final String[] perNontsprops={"name","nameen","formername","nativename","title","birthday","height",
            "bloodtype","beginservicedate","healthstatus","marriagestatus","procreatstatus","gender","age","constellation","zodiac",
            "nationality","folk","isworkexp","nativenameen"};
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Data is loaded before changePoliticalstatus runs, so the party fields' visibility
        // reflects the loaded political status.
        this.setPersonInfo();
        changePoliticalstatus();

        // A null flag counts as false and hides the start-of-service date.
        Boolean isworkexp=(Boolean) this.getView().getModel().getValue("isworkexp");
        this.getView().setVisible( isworkexp!=null &&isworkexp, "beginservicedate");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only these five properties have follow-up logic; every other change goes only to the
        // base class.
        switch(e.getProperty().getName())
        {
            case BIRTHDAY:
                this.changeBirthday();
                break;
            case "isworkexp":
                this.changeWorkExp();
                break;
            case "nationality":
                this.changeNationality();
                break;
            case "party":
                this.changeParty();
                break;
            case "politicalstatus":
                this.changePoliticalstatus();
                break;
            default:
                break;
        }
    }

    /** 党派改变
     *
     */
    private void changeParty()
    {
        DynamicObject party =(DynamicObject)  this.getModel().getValue("party");
        // The join date becomes required exactly when a party is chosen; clearing the party drops
        // the requirement but keeps any entered date.
        if(party!=null)
        {
            FieldEdit field=(FieldEdit) this.getControl("joinpartydate");
            field.setMustInput(true);
        }
        else
        {
            FieldEdit field=(FieldEdit) this.getControl("joinpartydate");
            field.setMustInput(false);
        }
    }

    /** 政治面貌改变
     *
     */
    private void changePoliticalstatus()
    {
        DynamicObject politicalstatus =(DynamicObject)  this.getModel().getValue("politicalstatus");
        // Only political status number 1010_S hides party and join date; a null status shows them.
        boolean isSpecialStatus = politicalstatus != null && "1010_S".equals(politicalstatus.getString("number"));

        this.getView().setVisible(!isSpecialStatus,"party");//加入党派
        this.getView().setVisible(!isSpecialStatus, "joinpartydate");//入党日期
    }

    /** 国籍改变
     *
     */
    private void changeNationality()
    {
        //不是中国则键值变更为空
        DynamicObject nationality =(DynamicObject)  this.getModel().getValue(NATIONALITY);
        // A missing nationality counts as not China here, unlike setNationality, where it counts
        // as China.
        boolean isChina = nationality != null && HRStringUtils.equals(nationality.getString("id"), NATIONALITY_CHINA);

        // Only folk's required flag follows nationality here; the other three fields are just
        // shown or hidden and keep any required flags setNationality set.
        FieldEdit folkField=(FieldEdit) this.getControl(FOLK);
        folkField.setMustInput(isChina);
        // Switching to China presets folk to FOLK_HAN; switching away clears it, so a hidden field
        // holds no value.
        if (isChina){
            this.getModel().setValue(FOLK,FOLK_HAN);
        }else{
            this.getModel().setValue(FOLK,null);
        }
        this.getView().setVisible(isChina,FOLK);//民族
        this.getView().setVisible(isChina, "politicalstatus");//政治面貌
        this.getView().setVisible(isChina, "nativeplace");//籍贯
        this.getView().setVisible(isChina, "regresidencena");//户籍地
    }

    /**
     * 是否有工作经验，改变后面框体
     */
    private void changeWorkExp(){
        Boolean isworkexp=(Boolean) this.getView().getModel().getValue("isworkexp");
        // True enables, requires and shows the start-of-service date; false disables it, drops the
        // requirement, clears it and hides it.
        if(isworkexp){
            this.getView().setEnable(Boolean.TRUE, "beginservicedate");
            FieldEdit field=(FieldEdit) this.getControl("beginservicedate");
            field.setMustInput(true);
        }
        else{
            this.getView().setEnable(Boolean.FALSE, "beginservicedate");
            FieldEdit field=(FieldEdit) this.getControl("beginservicedate");
            field.setMustInput(false);
            this.getView().getModel().setValue("beginservicedate",null);
        }
        this.getView().setVisible(isworkexp,"beginservicedate");
    }

    /**
     *生日改变，重算年龄
     */
    private void changeBirthday()
    {
        Object birthday=this.getView().getModel().getValue("birthday");
        try {
            // An empty birthday resets age to 0 rather than leaving a stale value.
            if(ObjectUtils.isEmpty(birthday))
            {
                this.getView().getModel().setValue("age",0);
            }
            else
            {
                // The date is turned into a yyyy-MM-dd string, e.g. 1990-06-15, because
                // CalculateAgeUtil.getAgeByBirth takes text; a ParseException is logged and age
                // keeps its old value.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                this.getView().getModel().setValue("age", CalculateAgeUtil.getAgeByBirth(format.format((Date)birthday)));
            }
        } catch (ParseException e1) {
            logger.error(e1);
        }
    }

    private void setPersonInfo() {

        // The person field is set even when the id is absent, and nothing else loads in that case.
        Long personId= HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
        this.getView().getModel().setValue("person",personId);
        if (personId!=null){
            DynamicObject perNontsprop = QueryPersonData.queryPernontsprop(personId);
            DynamicObject perIdentity = QueryPersonData.queryPeridentity(personId);
            DynamicObject perRegion = QueryPerregionData.queryPerregion(personId);
            // Region fields are copied first, and the join date is made required when the stored
            // record has a party, matching changeParty.
            if(perRegion!=null){
                InfoCollectionUtils.putValueToMap(this.getView(),perRegion,perRegions);
                DynamicObject party = perRegion.getDynamicObject("party");
                if(party!=null)
                {
                    FieldEdit field=(FieldEdit) this.getControl("joinpartydate");
                    field.setMustInput(true);
                }
                else
                {
                    FieldEdit field=(FieldEdit) this.getControl("joinpartydate");
                    field.setMustInput(false);
                }
            }

            if(perNontsprop!=null){
                InfoCollectionUtils.putValueToMap(this.getView(),perNontsprop,perNontsprops);
                FieldEdit field=(FieldEdit) this.getControl("beginservicedate");
                // Applies changeWorkExp's enable and required rules to the stored flag but leaves
                // visibility to beforeBindData.
                if(!perNontsprop.getBoolean("isworkexp"))
                {
                    field.setMustInput(false);
                    this.getView().setEnable(Boolean.FALSE, "beginservicedate");
                }else{
                    field.setMustInput(true);
                    this.getView().setEnable(Boolean.TRUE, "beginservicedate");
                }
                this.setNationality(perNontsprop);
                // Identity fields are copied only when the basic record exists, even though the
                // identity record is queried regardless.
                String[] perIdentitys={"credentialstype","code"};
                if (perIdentity!=null){
                    InfoCollectionUtils.putValueToMap(this.getView(),perIdentity,perIdentitys);
                }
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 设置国籍展示其他字段
     * @param perNontsprop
     */
    private void setNationality(DynamicObject perNontsprop){
        DynamicObject nationalityObject = perNontsprop.getDynamicObject(NATIONALITY);
        // A person with no stored nationality is treated as Chinese, so the four China-only fields
        // show and are required.
        boolean isChina = true;
        if(nationalityObject!=null){
            isChina = nationalityObject!=null && HRStringUtils.equals(nationalityObject.getString("id"), NATIONALITY_CHINA);
        }

        // Required flags are only turned on here; for other nationalities they stay as the form
        // defines them and the fields are just hidden.
        if (isChina){
            FieldEdit field=(FieldEdit) this.getControl(FOLK);
            field.setMustInput(true);

            FieldEdit politicalField=(FieldEdit) this.getControl("politicalstatus");
            politicalField.setMustInput(true);

            FieldEdit nativeField=(FieldEdit) this.getControl("nativeplace");
            nativeField.setMustInput(true);

            FieldEdit rField=(FieldEdit) this.getControl("regresidencena");
            rField.setMustInput(true);
        }
        this.getView().setVisible(isChina,FOLK);
        this.getView().setVisible(isChina,"politicalstatus");
        this.getView().setVisible(isChina,"nativeplace");
        this.getView().setVisible(isChina,"regresidencena");
    }

    /**
     * 行政区划id获取全称
     * @param adminId
     */
    private String getAdminDivisionName(String adminId){
        String adminName="";
        // An empty id returns an empty name without querying; otherwise the id must parse as a
        // long, or Long.valueOf throws NumberFormatException.
        if (HRStringUtils.isEmpty(adminId)){
            return adminName;
        }
        ORM orm = ORM.create();
        QFilter filter= new QFilter("id", "=", Long.valueOf(adminId));
        QFilter[] filters={filter};
        List<DynamicObject> dynamicObjects = orm.query("bd_admindivision", "id,name,fullname,country.id,country.name", filters, "id asc");
        // Filtering on id yields at most one row; its fullname is returned, or the empty default
        // if the division is not found.
        if(!dynamicObjects.isEmpty()){
            DynamicObject dynamicObject = dynamicObjects.get(0);
            adminName=dynamicObject.getString("fullname") ;
        }
        return adminName;

    }
}

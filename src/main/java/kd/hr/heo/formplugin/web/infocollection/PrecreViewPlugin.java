/*
 * Builds a read-only credential card for one person before the form binds its data, and records
 * which major record belongs to that person. beforeBindData swaps the "flexcontext" control's
 * metadata for a panel tree from createFlexpanelAp. That method loads the credential record
 * through QueryPercreData and picks a layout method by the credential type's localized name. Each
 * layout method arranges rows from the same few panel and label factory methods. Both
 * beforeBindData and createFlexpanelAp read the person id from the "id" custom parameter, and the
 * metadata is replaced before the "baseid" parameter is set and cached.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.dbquery.QueryPercreData;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * Form plugin whose whole card layout is rebuilt in code on every bind, so its look lives in the
 * methods below rather than in designer metadata.
 */
public class PrecreViewPlugin extends AbstractFormPlugin {

    /**
     * Key of the clickable pencil image made in createOperatePanelAp; only one card is built per
     * view, so one fixed key is enough.
     */
    private static final String KEY_EDITIMGAP = "editimage";

    /**
     * The work happens here, not in later events, because the control metadata must be replaced
     * before data is bound to it. Preconditions: the parent view exists, an anchor relation row is
     * found for the two entity ids, and the "editpage" entity holds a row for this person with
     * ismajor "1". A null at any of these steps fails with an exception, not an empty card.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FlexPanelAp flexPanel = createFlexpanelAp();
        // Replaces the designer's "flexcontext" control with the generated tree; the key matches
        // the one set on the root panel in createFlexpanelAp.
        getView().updateControlMetadata("flexcontext", flexPanel.createControl());

        IFormView outSideView = getView().getParentView();

        // The relation row is looked up from this view's entity id and the parent view's entity
        // id; only its "editpage" field is used below.
        DynamicObject dynamicObject = InfoCollectionUtils.getAnchorRelateByNumber(getView().getEntityId(), outSideView.getEntityId(),outSideView);

        // The same "id" custom parameter that createFlexpanelAp reads, converted to a Long for the
        // filters.
        Long personId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("id"));
        // The helper queries the entity whose name is stored in the relation's "editpage" field,
        // so the target table is chosen by configuration, not by this class.
        HRBaseServiceHelper percreInfoHelper = new HRBaseServiceHelper(dynamicObject.getString("editpage"));
        QFilter percreInfoIdFilter = new QFilter("person", "=", personId);
        QFilter isMajorFilter = new QFilter("ismajor", "=", "1");
        // The ismajor condition is attached to the person filter, and only that combined filter
        // goes into the array passed to queryOne.
        percreInfoIdFilter.and(isMajorFilter);
        QFilter[] idFilterArray = {percreInfoIdFilter};
        // 根据身份信息配置的主对象获取主表ID
        DynamicObject dObject = percreInfoHelper.queryOne(idFilterArray);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The major record's id is kept as "baseid" on the show parameter so that later handlers
        // can read it without repeating the query.
        formShowParameter.setCustomParam("baseid",dObject.get("id"));
        // Called after setCustomParam so the cached show parameter includes the new "baseid"
        // value.
        getView().cacheFormShowParameter();
    }


    /**
     * Reads every displayed field from one credential record, builds the fixed-size card, and
     * fills it by credential type. Field values are read once here and passed as plain arguments,
     * so the layout methods never touch the record. The tree is root "flexcontext", then the card
     * panel, which holds the operate row and then the content panel.
     */
    private FlexPanelAp createFlexpanelAp(){
        Long personId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("id"));
        FlexPanelAp flexPanelParentAp = new FlexPanelAp();
        flexPanelParentAp.setKey("flexcontext");
        flexPanelParentAp.setName(new LocaleString("flexcontext"));
        // The record must be non-null; every field read below calls methods on it.
        DynamicObject dy=QueryPercreData.queryPercreInfo(personId);
        String name = dy.getString("credentialstype.name");
        //表单信息
        String personName = dy.getString("person.name");
        // cardname replaces the person.name value read just above, so the card always shows
        // cardname.
        personName = dy.getString("cardname");
        String number = dy.getString("code");
        //Date转字符串
        Object obj = dy.get("expirationdate");
        String description = dy.getString("description");
        String endDate = null;
        // A missing date leaves endDate null, which the layout methods treat as "no date". A set
        // date is formatted as yyyy.MM.dd; for example, the fifth of March 2030 becomes
        // "2030.03.05".
        if(null != obj){
            java.util.Date date = dy.getDate("expirationdate");
            endDate = DateFormatUtils.format(date,"yyyy.MM.dd");
        }
        String countryCodeName = dy.getString("countrycode.name");
        String issuAuthority = dy.getString("issuingauthority");
        // Kept as a Boolean and unboxed in the layout methods' if tests, so a null value there
        // would throw.
        Boolean isnofixedterm = dy.getBoolean("ispermanent");
        String region = dy.getString("region");
        // The record id is appended to panel keys; for example, id 1001 gives "allflexpanel1001"
        // and "operatepanel1001".
        Long id = dy.getLong("id");
        //控件信息
        FlexPanelAp carflexPanelAp = new FlexPanelAp();
        carflexPanelAp.setKey("carpanel");
        carflexPanelAp.setWidth(new LocaleString("280px"));
        carflexPanelAp.setHeight(new LocaleString("172px"));
        carflexPanelAp.setDirection("column");
        carflexPanelAp.setWrap(false);
        carflexPanelAp.setGrow(0);
        carflexPanelAp.setShrink(0);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("5px");
        margin.setRight("20px");
        style.setMargin(margin);
        carflexPanelAp.setStyle(style);
        FlexPanelAp flexPanelAp = createAllFlexPanelAp("allflexpanel"+id);
        FlexPanelAp operatePanelAp = createOperatePanelAp("operatepanel"+id);
        // The operate row is added first so the edit icon sits above the content; the content
        // panel is added only after the background is final.
        carflexPanelAp.getItems().add(operatePanelAp);
        // The chain compares the full localized type name: passport, resident ID card and driving
        // licence each get their own background and layout. The Hong Kong/Macao and Taiwan permits
        // share one layout. Any other name falls back to the passport layout and background.
        if(ResManager.loadKDString("护照", "PrecreViewPlugin_0", "hr-heo-formplugin", new Object[0]).equals(name)){
            carflexPanelAp.setBackgroundImg("/images/pc/cardbackground/hr_hz_280_172.png");
            setPassport(flexPanelAp,name,personName,number,endDate,isnofixedterm,countryCodeName);
        }
        else if(ResManager.loadKDString("中国居民身份证", "PrecreViewPlugin_1", "hr-heo-formplugin", new Object[0]).equals(name)){
            carflexPanelAp.setBackgroundImg("/images/pc/cardbackground/hr_sfz_280_172.png");
            setIDcard(flexPanelAp,name,personName,number,endDate,isnofixedterm,issuAuthority);
        }
        else if(ResManager.loadKDString("驾驶证", "PrecreViewPlugin_2", "hr-heo-formplugin", new Object[0]).equals(name)){
            carflexPanelAp.setBackgroundImg("/images/pc/cardbackground/hr_jz_280_172.png");
            setDrvingLicense(flexPanelAp,name,personName,number,endDate,isnofixedterm,region);
        }
        else if(ResManager.loadKDString("港澳通行证", "PrecreViewPlugin_3", "hr-heo-formplugin", new Object[0]).equals(name)||ResManager.loadKDString("台湾通行证", "PrecreViewPlugin_4", "hr-heo-formplugin", new Object[0]).equals(name)){
            // No background is set in this branch; the substring checks below pick it.
            setHKTWPassport(flexPanelAp,name,personName,number,endDate,isnofixedterm,countryCodeName,region,description);
        }
        else {
            carflexPanelAp.setBackgroundImg("/images/pc/cardbackground/hr_hz_280_172.png");
            setPassport(flexPanelAp,name,personName,number,endDate,isnofixedterm,countryCodeName);
        }

        // A second pass that runs after any branch: a name containing the Hong Kong/Macao text, or
        // the Taiwan or Taiwan-compatriot text, overrides whatever background was set above. name
        // must be non-null here, since contains is called on it.
        if(name.contains(ResManager.loadKDString("港澳", "PrecreViewPlugin_5", "hr-heo-formplugin", new Object[0])))
        {
            carflexPanelAp.setBackgroundImg("/images/pc/cardbackground/hr_ga_280_172.png");
        }
        else if(name.contains(ResManager.loadKDString("台湾", "PrecreViewPlugin_6", "hr-heo-formplugin", new Object[0])) || name.contains(ResManager.loadKDString("台胞", "PrecreViewPlugin_7", "hr-heo-formplugin", new Object[0])))
        {
            carflexPanelAp.setBackgroundImg("/images/pc/cardbackground/hr_tw_280_172.png");
        }
        carflexPanelAp.getItems().add(flexPanelAp);
        flexPanelParentAp.getItems().add(carflexPanelAp);
        return flexPanelParentAp;
    }

    /**
     * Lays out four rows: the person name with the type name pushed right, then the number, then
     * the validity, then the country code. The validity row shows exactly one label pair, chosen
     * in priority order: a formatted date, else "long-term valid" when the permanent flag is set,
     * else "not filled".
     */
    private void setPassport(FlexPanelAp flexPanelAp, String name, String personName, String number, String endDate , Boolean isnofixedterm,String countryCodeName) {

        // Name row: a full-width row whose second child, from createCarNamePanelAp, right-aligns
        // the type name against the person name.
        FlexPanelAp namePanel = createNamePanelAp("blankpanel","blankpanel");
        //表单信息
        LabelAp lblpersonInfoAp = createLabelAp("label",personName,"0px","0px",16);
        // Colors are set after createLabelAp because that factory always starts labels white.
        lblpersonInfoAp.setForeColor("#333333");

        FlexPanelAp precrePanel=createCarNamePanelAp("precrepanel");
        //表单信息
        LabelAp lblNameAp = createLabelAp("label",name,"0px","0px",14);
        lblNameAp.setForeColor("#333333");
        precrePanel.getItems().add(lblNameAp);

        namePanel.getItems().add(lblpersonInfoAp);
        namePanel.getItems().add(precrePanel);
        flexPanelAp.getItems().add(namePanel);

        FlexPanelAp personInfoPanel =  createPersonPanelAp("blankpanel","blankpanel");

        LabelAp lblNumberAp = createLabelAp("label",number,"0px","0PX",16);
        lblNumberAp.setForeColor("#666666");
        personInfoPanel.getItems().add(lblNumberAp);
        flexPanelAp.getItems().add(personInfoPanel);
        FlexPanelAp limitPanel = createLimitPanelAp("blankpanel","blankpanel");
        // A date wins over the permanent flag: a record with both shows only the date.
        if(null != endDate) {
            LabelAp lblLimitNameAp = createLabelAp("label",ResManager.loadKDString("有效期至:", "PrecreViewPlugin_8", "hr-heo-formplugin", new Object[0]),"0px","3px",12);
            LabelAp lblLimitAp = createLabelAp("label",endDate,"10px","3px",12);
            lblLimitNameAp.setForeColor("#666666");
            lblLimitAp.setForeColor("#666666");
            limitPanel.getItems().add(lblLimitNameAp);
            limitPanel.getItems().add(lblLimitAp);
        }
        else if(isnofixedterm){
            LabelAp lblLimitNameAp = createLabelAp("label",ResManager.loadKDString("有效期至:", "PrecreViewPlugin_8", "hr-heo-formplugin", new Object[0]),"0px","3px",12);
            LabelAp lblLimitAp = createLabelAp("label",ResManager.loadKDString("长期有效", "PrecreViewPlugin_9", "hr-heo-formplugin", new Object[0]),"10px","3px",12);
            lblLimitNameAp.setForeColor("#666666");
            lblLimitAp.setForeColor("#666666");
            limitPanel.getItems().add(lblLimitNameAp);
            limitPanel.getItems().add(lblLimitAp);
        }
        else {
            LabelAp lblLimitNameAp = createLabelAp("label",ResManager.loadKDString("有效期至:", "PrecreViewPlugin_8", "hr-heo-formplugin", new Object[0]),"0px","3px",12);
            LabelAp lblLimitAp = createLabelAp("label",ResManager.loadKDString("未填写", "PrecreViewPlugin_10", "hr-heo-formplugin", new Object[0]),"10px","3px",12);
            lblLimitNameAp.setForeColor("#666666");
            lblLimitAp.setForeColor("#666666");
            limitPanel.getItems().add(lblLimitNameAp);
            limitPanel.getItems().add(lblLimitAp);
        }
        // The country panel is added even when left empty, so the card always has four rows.
        FlexPanelAp countryPanel = createLimitPanelAp("countrypanel","countrypanel");
        // 护照的时候只显示国家码
        if(null != countryCodeName && ResManager.loadKDString("护照", "PrecreViewPlugin_0", "hr-heo-formplugin", new Object[0]).equals(name)){
            LabelAp lblcountryCodeNameAp = createLabelAp("label",ResManager.loadKDString("国家码:", "PrecreViewPlugin_11", "hr-heo-formplugin", new Object[0]),"0px","0px",12);
            LabelAp lblcountryCodeAp = createLabelAp("label",countryCodeName,"10px","0px",12);
            lblcountryCodeNameAp.setForeColor("#666666");
            lblcountryCodeAp.setForeColor("#666666");
            countryPanel.getItems().add(lblcountryCodeNameAp);
            countryPanel.getItems().add(lblcountryCodeAp);
        }

        flexPanelAp.getItems().add(limitPanel);
        flexPanelAp.getItems().add(countryPanel);
    }

    /**
     * Lays out five rows: name and type, number, validity, region, and remarks. Validity follows
     * the same three-way priority as setPassport.
     */
    private void setHKTWPassport(FlexPanelAp flexPanelAp, String name, String personName, String number, String endDate , Boolean isnofixedterm,String countryCodeName,String region,String description) {

        // 行1 姓名和类型
        FlexPanelAp namePanel = createNamePanelAp("blankpanel","blankpanel");
        LabelAp lblpersonInfoAp = createLabelAp("label",personName,"0px","0px",16);
        lblpersonInfoAp.setForeColor("#333333");

        FlexPanelAp precrePanel=createCarNamePanelAp("precrepanel");
        LabelAp lblNameAp = createLabelAp("label",name,"0px","0px",14);
        lblNameAp.setForeColor("#333333");
        precrePanel.getItems().add(lblNameAp);

        namePanel.getItems().add(lblpersonInfoAp);
        namePanel.getItems().add(precrePanel);
        flexPanelAp.getItems().add(namePanel);

        //行2 号码
        FlexPanelAp personInfoPanel =  createPersonPanelAp("blankpanel","blankpanel");

        LabelAp lblNumberAp = createLabelAp("label",number,"0px","0PX",16);
        lblNumberAp.setForeColor("#666666");
        personInfoPanel.getItems().add(lblNumberAp);
        flexPanelAp.getItems().add(personInfoPanel);

        // 行3 有效期
        FlexPanelAp limitPanel = createLimitPanelAp("blankpanel","blankpanel");
        if(null != endDate) {
            LabelAp lblLimitNameAp = createLabelAp("label",ResManager.loadKDString("有效期至:", "PrecreViewPlugin_8", "hr-heo-formplugin", new Object[0]),"0px","3px",12);
            LabelAp lblLimitAp = createLabelAp("label",endDate,"10px","3px",12);
            lblLimitNameAp.setForeColor("#666666");
            lblLimitAp.setForeColor("#666666");
            limitPanel.getItems().add(lblLimitNameAp);
            limitPanel.getItems().add(lblLimitAp);
        }
        else if(isnofixedterm){
            LabelAp lblLimitNameAp = createLabelAp("label",ResManager.loadKDString("有效期至:", "PrecreViewPlugin_8", "hr-heo-formplugin", new Object[0]),"0px","3px",12);
            LabelAp lblLimitAp = createLabelAp("label",ResManager.loadKDString("长期有效", "PrecreViewPlugin_9", "hr-heo-formplugin", new Object[0]),"10px","3px",12);
            lblLimitNameAp.setForeColor("#666666");
            lblLimitAp.setForeColor("#666666");
            limitPanel.getItems().add(lblLimitNameAp);
            limitPanel.getItems().add(lblLimitAp);
        }
        else {
            LabelAp lblLimitNameAp = createLabelAp("label",ResManager.loadKDString("有效期至:", "PrecreViewPlugin_8", "hr-heo-formplugin", new Object[0]),"0px","3px",12);
            LabelAp lblLimitAp = createLabelAp("label",ResManager.loadKDString("未填写", "PrecreViewPlugin_10", "hr-heo-formplugin", new Object[0]),"10px","3px",12);
            lblLimitNameAp.setForeColor("#666666");
            lblLimitAp.setForeColor("#666666");
            limitPanel.getItems().add(lblLimitNameAp);
            limitPanel.getItems().add(lblLimitAp);
        }

        if(null != countryCodeName && ResManager.loadKDString("护照", "PrecreViewPlugin_0", "hr-heo-formplugin", new Object[0]).equals(name)){
            LabelAp lblcountryCodeNameAp = createLabelAp("label",ResManager.loadKDString("国家码:", "PrecreViewPlugin_11", "hr-heo-formplugin", new Object[0]),"18px","0px",12);
            LabelAp lblcountryCodeAp = createLabelAp("label",countryCodeName,"10px","0px",12);
            lblcountryCodeNameAp.setForeColor("#666666");
            lblcountryCodeAp.setForeColor("#666666");
            limitPanel.getItems().add(lblcountryCodeNameAp);
            limitPanel.getItems().add(lblcountryCodeAp);
        }


        //行4 所属地
        FlexPanelAp regionPanel = createLimitPanelAp("countrypanel","countrypanel");
        if(!HRStringUtils.isEmpty(region)) {
            LabelAp lblRegionNameAp = createLabelAp("label",ResManager.loadKDString("所属地:", "PrecreViewPlugin_12", "hr-heo-formplugin", new Object[0]),"0px","0px",12);
            LabelAp lblRegionAp = createLabelAp("label",region,"10px","0px",12);
            lblRegionNameAp.setForeColor("#666666");
            lblRegionAp.setForeColor("#666666");
            regionPanel.getItems().add(lblRegionNameAp);
            regionPanel.getItems().add(lblRegionAp);
        }
        //行5 备注
        FlexPanelAp descriptionPanel = createLimitPanelAp("descpanel","descpanel");
        if(!HRStringUtils.isEmpty(description)) {
            LabelAp lblDescNameAp = createLabelAp("label",ResManager.loadKDString("备 注:", "PrecreViewPlugin_13", "hr-heo-formplugin", new Object[0]),"0px","0px",12);
            LabelAp lblDescCodeAp = createLabelAp("label",description,"10px","0px",12);
            lblDescNameAp.setForeColor("#666666");
            lblDescCodeAp.setForeColor("#666666");
            descriptionPanel.getItems().add(lblDescNameAp);
            descriptionPanel.getItems().add(lblDescCodeAp);
        }

        flexPanelAp.getItems().add(limitPanel);
        flexPanelAp.getItems().add(regionPanel);
        flexPanelAp.getItems().add(descriptionPanel);
    }


    /**
     * Same name, number and region rows as the other layouts, with no country or remarks row.
     */
    private void setDrvingLicense(FlexPanelAp flexPanelAp, String name, String personName, String number, String endDate , Boolean isnofixedterm,String region) {

        FlexPanelAp namePanel = createNamePanelAp("blankpanel","blankpanel");
        //表单信息
        LabelAp lblpersonInfoAp = createLabelAp("label",personName,"0px","0px",16);
        lblpersonInfoAp.setForeColor("#333333");

        FlexPanelAp carPanel=createCarNamePanelAp("precrepanel");
        //表单信息
        LabelAp lblNameAp = createLabelAp("label",name,"0px","0px",14);
        lblNameAp.setForeColor("#333333");
        carPanel.getItems().add(lblNameAp);

        namePanel.getItems().add(lblpersonInfoAp);
        namePanel.getItems().add(carPanel);
        flexPanelAp.getItems().add(namePanel);

        //表单信息
        FlexPanelAp personInfoPanel =  createPersonPanelAp("blankpanel","blankpanel");
        LabelAp lblNumberAp = createLabelAp("label",number,"0px","0PX",16);
        lblNumberAp.setForeColor("#666666");
        personInfoPanel.getItems().add(lblNumberAp);
        flexPanelAp.getItems().add(personInfoPanel);

        FlexPanelAp limitPanel = createLimitPanelAp("blankpanel","blankpanel");
        // The date and permanent checks here are independent, unlike setPassport. A record with
        // both adds two label pairs to the same panel, and a record with neither leaves the
        // validity panel empty but still added.
        if(null != endDate) {
            LabelAp lblLimitNameAp = createLabelAp("label",ResManager.loadKDString("有效期至:", "PrecreViewPlugin_8", "hr-heo-formplugin", new Object[0]),"0px","3px",12);
            LabelAp lblLimitAp = createLabelAp("label",endDate,"10px","3px",12);
            lblLimitNameAp.setForeColor("#666666");
            lblLimitAp.setForeColor("#666666");
            limitPanel.getItems().add(lblLimitNameAp);
            limitPanel.getItems().add(lblLimitAp);
        }
        if(isnofixedterm){
            LabelAp lblLimitNameAp = createLabelAp("label",ResManager.loadKDString("有效期至:", "PrecreViewPlugin_8", "hr-heo-formplugin", new Object[0]),"0px","3px",12);
            LabelAp lblLimitAp = createLabelAp("label",ResManager.loadKDString("长期有效", "PrecreViewPlugin_9", "hr-heo-formplugin", new Object[0]),"10px","3px",12);
            lblLimitNameAp.setForeColor("#666666");
            lblLimitAp.setForeColor("#666666");
            limitPanel.getItems().add(lblLimitNameAp);
            limitPanel.getItems().add(lblLimitAp);
        }

        FlexPanelAp regionPanel = createLimitPanelAp("countrypanel","countrypanel");
        if(!HRStringUtils.isEmpty(region)) {
            LabelAp lblRegionNameAp = createLabelAp("label",ResManager.loadKDString("所属地:", "PrecreViewPlugin_12", "hr-heo-formplugin", new Object[0]),"0px","0px",12);
            LabelAp lblRegionAp = createLabelAp("label",region,"10px","0px",12);
            lblRegionNameAp.setForeColor("#666666");
            lblRegionAp.setForeColor("#666666");
            regionPanel.getItems().add(lblRegionNameAp);
            regionPanel.getItems().add(lblRegionAp);
        }

        flexPanelAp.getItems().add(limitPanel);
        flexPanelAp.getItems().add(regionPanel);
    }


    /**
     * ID-card layout: name row, number row, up to two validity rows, then an issuing-authority
     * row.
     */
    private void setIDcard(FlexPanelAp flexPanelAp, String name, String personName, String number, String endDate , Boolean isnofixedterm,String issuAuthority) {

        FlexPanelAp namePanel = createNamePanelAp("blankpanel","blankpanel");
        //表单信息
        LabelAp lblpersonInfoAp = createLabelAp("label",personName,"0px","0px",16);
        lblpersonInfoAp.setForeColor("#333333");

        FlexPanelAp carPanel=createCarNamePanelAp("precrepanel");
        //表单信息
        LabelAp lblNameAp = createLabelAp("label",name,"0px","0px",14);
        lblNameAp.setForeColor("#333333");

        carPanel.getItems().add(lblNameAp);
        namePanel.getItems().add(lblpersonInfoAp);
        namePanel.getItems().add(carPanel);
        flexPanelAp.getItems().add(namePanel);

        //表单信息
        FlexPanelAp numberPanel = createPersonPanelAp("blankpanel","blankpanel");
        LabelAp lblNumberAp = createLabelAp("label",number,"0px","0PX",16);
        lblNumberAp.setForeColor("#666666");
        numberPanel.getItems().add(lblNumberAp);
        flexPanelAp.getItems().add(numberPanel);

        // Each validity case builds and adds its own panel, so a record with both a date and the
        // permanent flag gets two validity rows, and a record with neither gets none.
        if(null != endDate) {
            FlexPanelAp limitPanel = createLimitPanelAp("blankpanel","blankpanel");
            LabelAp lblLimitNameAp = createLabelAp("label",ResManager.loadKDString("有效期至:", "PrecreViewPlugin_8", "hr-heo-formplugin", new Object[0]),"0px","3PX",12);
            LabelAp lblLimitAp = createLabelAp("label",endDate,"10px","3PX",12);
            lblLimitNameAp.setForeColor("#666666");
            lblLimitAp.setForeColor("#666666");
            limitPanel.getItems().add(lblLimitNameAp);
            limitPanel.getItems().add(lblLimitAp);
            flexPanelAp.getItems().add(limitPanel);
        }
        if(isnofixedterm){
            FlexPanelAp limitPanel = createLimitPanelAp("blankpanel","blankpanel");
            LabelAp lblLimitNameAp = createLabelAp("label",ResManager.loadKDString("有效期至:", "PrecreViewPlugin_8", "hr-heo-formplugin", new Object[0]),"0px","3PX",12);
            LabelAp lblLimitAp = createLabelAp("label",ResManager.loadKDString("长期有效", "PrecreViewPlugin_9", "hr-heo-formplugin", new Object[0]),"10px","3PX",12);
            lblLimitNameAp.setForeColor("#666666");
            lblLimitAp.setForeColor("#666666");
            limitPanel.getItems().add(lblLimitNameAp);
            limitPanel.getItems().add(lblLimitAp);
            flexPanelAp.getItems().add(limitPanel);
        }

        // The issuing-authority row is always added; an empty authority still shows its caption
        // with an empty value label.
        FlexPanelAp AssignPanel = createLimitPanelAp("blankpanel","blankpanel");
        LabelAp lblissueNameAp = createLabelAp("label",ResManager.loadKDString("签发机关:", "PrecreViewPlugin_14", "hr-heo-formplugin", new Object[0]),"0px","0PX",12);
        LabelAp lblissueAp = createLabelAp("label",issuAuthority,"10px","0PX",12);
        lblissueNameAp.setForeColor("#666666");
        lblissueAp.setForeColor("#666666");
        AssignPanel.getItems().add(lblissueNameAp);
        AssignPanel.getItems().add(lblissueAp);
        flexPanelAp.getItems().add(AssignPanel);

    }


    /**
     * Content area below the operate row: 280 by 150 pixels with 20px side padding and 14px top
     * padding. The 22px operate row plus these 150 pixels gives 172, the card height.
     */
    private FlexPanelAp createAllFlexPanelAp(String key){
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        flexPanelAp.setName(new LocaleString("precrepanel"));
        flexPanelAp.setWidth(new LocaleString("280px"));
        flexPanelAp.setHeight(new LocaleString("150px"));
        flexPanelAp.setGrow(0);
        Style style = new Style();
        Padding padding = new Padding();
        padding.setLeft("20px");
        padding.setTop("14px");
        padding.setRight("20px");
        style.setPadding(padding);
        flexPanelAp.setStyle(style);
        return  flexPanelAp;
    }

    /**
     * Top row of the card, 22px high and full width. It holds a growing inner panel that is
     * justified to flex-end, so the 12px clickable edit icon sits at the right with an 18px right
     * margin.
     */
    private FlexPanelAp createOperatePanelAp(String key){
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(key);
        panelAp.setWidth(new LocaleString("100%"));
        panelAp.setHeight(new LocaleString("22px"));
        panelAp.setWrap(false);
        panelAp.setGrow(0);
        panelAp.setAlignItems("center");
        panelAp.setJustifyContent("flex-start");

        FlexPanelAp editImageFlex=new FlexPanelAp();
        editImageFlex.setKey("perfectflex");
        editImageFlex.setHeight(new LocaleString("22px"));
        editImageFlex.setWrap(false);
        // Grow 1 lets the inner panel take the row's whole width; without it flex-end would have
        // no room and the icon would sit at the left.
        editImageFlex.setGrow(1);
        editImageFlex.setAlignItems("center");
        editImageFlex.setJustifyContent("flex-end");

        ImageAp editImageAp = new ImageAp();
        editImageAp.setKey(KEY_EDITIMGAP);
        editImageAp.setWidth(new LocaleString("12px"));
        editImageAp.setHeight(new LocaleString("12px"));
        editImageAp.setImageKey("/icons/pc/other/hr_bj_12_10.png");
        editImageAp.setClickable(true);
        Margin editMargin = new Margin();
        editMargin.setRight("18px");
        Style editStyle = new Style();
        editStyle.setMargin(editMargin);
        editImageAp.setStyle(editStyle);
        editImageFlex.getItems().add(editImageAp);
        panelAp.getItems().add(editImageFlex);

        return panelAp;
    }

    /**
     * Full-width, non-wrapping row that starts at the left and centers its children vertically;
     * used for the name row in every layout.
     */
    private FlexPanelAp createNamePanelAp(String key,String name){
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(key);
        panelAp.setName(new LocaleString(name));
        panelAp.setWidth(new LocaleString("100%"));
        panelAp.setDirection("row");
        panelAp.setJustifyContent("flex-start");
        panelAp.setAlignItems("center");
        panelAp.setWrap(false);

        return panelAp;
    }

    /**
     * Has no width set, unlike the other panel factories, and uses the key as its display name.
     */
    private FlexPanelAp createCarNamePanelAp(String key){
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(key);
        panelAp.setName(new LocaleString(key));
        panelAp.setDirection("row");
        panelAp.setJustifyContent("flex-end");
        panelAp.setAlignItems("center");
        panelAp.setWrap(false);
        return panelAp;
    }

    /**
     * Full-width row with a 5px top margin, used for the validity, country, region, remarks and
     * authority rows.
     */
    private FlexPanelAp createLimitPanelAp(String key,String name){
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(key);
        panelAp.setName(new LocaleString(name));
        panelAp.setWidth(new LocaleString("100%"));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("5px");
        style.setMargin(margin);
        panelAp.setStyle(style);
        return panelAp;
    }
    /**
     * Same as createLimitPanelAp except for a 10px top margin, which sets the number row further
     * from the name row.
     */
    private FlexPanelAp createPersonPanelAp(String key,String name){
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(key);
        panelAp.setName(new LocaleString(name));
        panelAp.setWidth(new LocaleString("100%"));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("10px");
        style.setMargin(margin);
        panelAp.setStyle(style);
        return panelAp;
    }



    /**
     * Every label starts white; callers recolor it to #333333 or #666666. The text is stored as
     * the label's name, and the margin strings are passed through unchanged, such as "10px" or
     * "0PX".
     */
    private LabelAp createLabelAp(String key,String name,String MarginLeft,String MarginTop,int fontSize){
        LabelAp lblName = new LabelAp();
        lblName.setKey(key);
        lblName.setName(new LocaleString(name));
        lblName.setForeColor("#ffffff");
        lblName.setFontSize(fontSize);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft(MarginLeft);
        margin.setTop(MarginTop);
        style.setMargin(margin);
        lblName.setStyle(style);

        return lblName;
    }
}

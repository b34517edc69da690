/*
 * Builds a credential-card preview for one person as control metadata before the form binds data,
 * then records a record id in the show parameters. beforeBindData calls createFlexpanelAp, which
 * loads the credential through QueryPercreData, lays out a fixed-size card, and branches on the
 * credential type name to one of four set* methods that fill its middle panel. Those methods build
 * panels and labels from the small create* factory methods. After swapping the "flexcontext"
 * control metadata, beforeBindData queries the entity named by the page map for the person's row
 * with ismajor "1", stores its id as "pkId" and caches the show parameter.
 */
package kd.hr.heo.formplugin.web.infocollection.collect.view;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.dbquery.QueryPercreData;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplatePreviewUtils;

import org.apache.commons.lang.time.DateFormatUtils;

public class PrecreViewPlugin extends AbstractFormPlugin {
    /**
     * Key given to the clickable edit image in every card's operate panel; each call to
     * createOperatePanelAp reuses the same key.
     */
    private static final String KEY_EDITIMGAP = "editimage";

    @Override
    public void beforeBindData(EventObject e) {
        // The card layout is built and pushed before binding, so the view renders the generated
        // panels rather than the designed ones.
        super.beforeBindData(e);
        FlexPanelAp flexPanel = createFlexpanelAp();
        // The generated root panel is keyed "flexcontext" in createFlexpanelAp, matching the
        // control key replaced here.
        this.getView().updateControlMetadata("flexcontext", flexPanel.createControl());

        // The "basepage" entry of this map names the entity that the pkId lookup below queries.
        Map<String, String> pageMap = InfoCollectionUtils.getAnchorRelateByNumber(this.getView());
        Long personId = TemplatePreviewUtils.getPersonId(this.getView().getFormShowParameter());

        final HRBaseServiceHelper percreInfoHelper = new HRBaseServiceHelper(pageMap.get("basepage"));
        // Combines person and ismajor conditions; the result of and is not kept, so the query
        // relies on percreInfoIdFilter itself carrying both conditions.
        final QFilter percreInfoIdFilter = new QFilter("person", "=", personId);
        final QFilter isMajorFilter = new QFilter("ismajor", "=", "1");
        percreInfoIdFilter.and(isMajorFilter);
        final QFilter[] idFilterArray = new QFilter[] { percreInfoIdFilter };
        // queryOne gives null when no row matches, which the check below handles.
        final DynamicObject dObject = percreInfoHelper.queryOne(idFilterArray);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if(dObject != null){
            // pkId is only written when a row was found; otherwise whatever pkId the show
            // parameter already held is left untouched.
            formShowParameter.setCustomParam("pkId", dObject.get("id"));
        }
        // Caching after setCustomParam lets later requests on this view read the pkId set above;
        // it runs even when nothing was set.
        this.getView().cacheFormShowParameter();

    }

    /**
     * 根据人员查询证件并构建证件卡片布局
     */
    private FlexPanelAp createFlexpanelAp() {
        // The person id is read again from the show parameter, the same source beforeBindData
        // uses, so both queries target one person.
        Long personId = TemplatePreviewUtils.getPersonId(this.getView().getFormShowParameter());
        // 最外层布局
        FlexPanelAp flexPanelParentAp = new FlexPanelAp();
        // This key must equal the control key passed to updateControlMetadata in beforeBindData.
        flexPanelParentAp.setKey("flexcontext");
        flexPanelParentAp.setName(new LocaleString("flexcontext"));

        //没有证件属性处理
        DynamicObject dy = QueryPercreData.queryPercreInfo(personId);
        // These defaults stand when no credential is found: strings stay null, isnofixedterm false
        // and id null, so the card falls into the passport layout with empty labels and "not
        // filled" validity, and panel keys end in "null", such as "allflexpanelnull".
        String name = null;
        String personName = null;
        String number = null;
        String description = null;
        String countryCodeName = null;
        String issuAuthority = null;
        String region = null;
        Object obj = null;
        Boolean isnofixedterm = false;
        Long id = null;
        if(dy !=null){
            name = dy.getString("credentialstype.name");
            personName = dy.getString("cardname");
            number = dy.getString("code");
            // The raw value is kept only to test for null before the typed date read below.
            obj = dy.get("expirationdate");      //装载到Object中
            description = dy.getString("description");
            countryCodeName = dy.getString("countrycode.name");
            issuAuthority = dy.getString("issuingauthority");
            isnofixedterm = dy.getBoolean("ispermanent");
            region = dy.getString("region");
            id = dy.getLong("id");
        }

        // endDate stays null when there is no credential or no expiration date; the set* methods
        // use null to choose between the date, the permanent label and the "not filled" label.
        String endDate = null;
        if(null != obj){
            // dy is non-null here because obj can only be non-null when dy was loaded. The pattern
            // yields a four-digit year, two-digit month and two-digit day joined by dots.
            Date date = dy.getDate("expirationdate");
            endDate  = DateFormatUtils.format(date,"yyyy.MM.dd");
        }


        // 次外层布局
        FlexPanelAp carflexPanelAp = new FlexPanelAp();
        // The card is a fixed 280 by 172 px column that neither grows nor shrinks; the background
        // images below are named for the same 280_172 size.
        carflexPanelAp.setKey("carpanel");
        carflexPanelAp.setWidth(new LocaleString("280px"));
        carflexPanelAp.setHeight(new LocaleString("172px"));
        carflexPanelAp.setDirection("column");
        carflexPanelAp.setWrap(false);
        carflexPanelAp.setGrow(0);
        carflexPanelAp.setShrink(0);
        Style style = new Style();
        Margin margin = new Margin();
        // Top and right margins space cards apart when several sit in the same parent.
        margin.setTop("5px");
        margin.setRight("20px");
        style.setMargin(margin);
        carflexPanelAp.setStyle(style);


        // 中间布局
        FlexPanelAp flexPanelAp = createAllFlexPanelAp("allflexpanel"+id);
        // 指定按钮的布局
        FlexPanelAp operatePanelAp = createOperatePanelAp("operatepanel"+id);
        // Added before the middle panel, so in this column layout the 22px edit row sits on top
        // and the 150px info panel below it, which together fill the 172px card height.
        carflexPanelAp.getItems().add(operatePanelAp);

        //给证件设置样子
        if (ResManager.loadKDString("护照", "PrecreViewPlugin_0", "hr-heo-formplugin", new Object[0]).equals(name)) {
            // Type names are compared with localized resource strings, so a match needs
            // credentialstype.name to equal the resource text of the current language exactly.
            carflexPanelAp.setBackgroundImg("/images/pc/cardbackground/hr_hz_280_172.png");
            setPassport(flexPanelAp, name, personName, number, endDate, isnofixedterm, countryCodeName);
        } else if (ResManager.loadKDString("中国居民身份证", "PrecreViewPlugin_1", "hr-heo-formplugin", new Object[0])
                .equals(name)) {
            // The identity card branch passes the issuing authority instead of a country code.
            carflexPanelAp.setBackgroundImg("/images/pc/cardbackground/hr_sfz_280_172.png");
            setIDcard(flexPanelAp, name, personName, number, endDate, isnofixedterm, issuAuthority);
        } else if (ResManager.loadKDString("驾驶证", "PrecreViewPlugin_2", "hr-heo-formplugin", new Object[0])
                .equals(name)) {
            // The driving licence branch passes the region, shown as the place of registration.
            carflexPanelAp.setBackgroundImg("/images/pc/cardbackground/hr_jz_280_172.png");
            setDrvingLicense(flexPanelAp, name, personName, number, endDate, isnofixedterm, region);
        } else if (ResManager.loadKDString("港澳通行证", "PrecreViewPlugin_3", "hr-heo-formplugin", new Object[0])
                .equals(name)
                || ResManager.loadKDString("台湾通行证", "PrecreViewPlugin_4", "hr-heo-formplugin", new Object[0])
                .equals(name)) {
            // Both pass types share one layout, and no background is set here; the name checks
            // further down pick it.
            setHKTWPassport(flexPanelAp, name, personName, number, endDate, isnofixedterm, countryCodeName, region,
                    description);
        } else {
            // Any other type, a null name included, gets the passport background and layout.
            carflexPanelAp.setBackgroundImg("/images/pc/cardbackground/hr_hz_280_172.png");
            setPassport(flexPanelAp, name, personName, number, endDate, isnofixedterm, countryCodeName);
        }

        //		处理港澳台样子
        if (name != null && name.contains(ResManager.loadKDString("港澳", "PrecreViewPlugin_5",
                "hr-heo-formplugin", new Object[0]))) {
            // This check runs after the type branch and overrides its background: any name
            // containing "港澳" gets this image even if it took the fallback passport layout. The
            // null test matters because the fallback branch lets a null name through.
            carflexPanelAp.setBackgroundImg("/images/pc/cardbackground/hr_ga_280_172.png");
        } else if (name != null
                && (name.contains(
                ResManager.loadKDString("台湾", "PrecreViewPlugin_6", "hr-heo-formplugin", new Object[0]))
                || name.contains(ResManager.loadKDString("台胞", "PrecreViewPlugin_7",
                "hr-heo-formplugin", new Object[0])))) {
            // Names containing "台湾" or "台胞" get the Taiwan image in the same way; a name matching
            // neither keeps the background chosen above, or none for a pass type.
            carflexPanelAp.setBackgroundImg("/images/pc/cardbackground/hr_tw_280_172.png");
        }

        // The middle panel is added after the operate panel; the card then goes into the root
        // panel, which is what the caller installs.
        carflexPanelAp.getItems().add(flexPanelAp);
        flexPanelParentAp.getItems().add(carflexPanelAp);
        return flexPanelParentAp;
    }

    /**
     * 护照的样式
     */
    private void setPassport(FlexPanelAp flexPanelAp, String name, String personName, String number, String endDate, Boolean isnofixedterm, String countryCodeName){
        // 中间布局中的第一层布局——放置证件信息
        FlexPanelAp namePanel = createNamePanelAp("blankpanel", "blankpanel");

        //姓名
        LabelAp lblpersonInfoAp = createLabelAp("label", personName, "0px", "0px", 16);
        // createLabelAp defaults to white text, so each label on the card overrides its color;
        // names use the darker #333333.
        lblpersonInfoAp.setForeColor("#333333");
        // This right-justified panel holds the type name, so it sits at the far end of the row
        // from the person's name.
        FlexPanelAp precrePanel = createCarNamePanelAp("precrepanel");
        //证件类型
        LabelAp lblNameAp = createLabelAp("label", name, "0px", "0px", 14);
        lblNameAp.setForeColor("#333333");
        precrePanel.getItems().add(lblNameAp);
        namePanel.getItems().add(lblpersonInfoAp);
        namePanel.getItems().add(precrePanel);
        flexPanelAp.getItems().add(namePanel);

        // 中间布局中的第二层布局——证件号
        FlexPanelAp personInfoPanel = createPersonPanelAp("blankpanel", "blankpanel");
        //证件号
        LabelAp lblNumberAp = createLabelAp("label", number, "0px", "0PX", 16);
        // Numbers and secondary text use #666666, lighter than the name row.
        lblNumberAp.setForeColor("#666666");
        personInfoPanel.getItems().add(lblNumberAp);
        flexPanelAp.getItems().add(personInfoPanel);

        // 中间布局中的第三层布局——证件期限
        FlexPanelAp limitPanel = createLimitPanelAp("blankpanel", "blankpanel");
        // An explicit date takes priority over the permanent flag; with neither, "not filled" is
        // shown, so this panel always carries one label pair.
        if (null != endDate) {
            LabelAp lblLimitNameAp = createLabelAp("label",
                    ResManager.loadKDString("有效期至:", "PrecreViewPlugin_8", "hr-heo-formplugin", new Object[0]),
                    "0px", "3px", 12);
            LabelAp lblLimitAp = createLabelAp("label", endDate, "10px", "3px", 12);
            lblLimitNameAp.setForeColor("#666666");
            lblLimitAp.setForeColor("#666666");
            limitPanel.getItems().add(lblLimitNameAp);
            limitPanel.getItems().add(lblLimitAp);
        } else if (isnofixedterm) {
            LabelAp lblLimitNameAp = createLabelAp("label",
                    ResManager.loadKDString("有效期至:", "PrecreViewPlugin_8", "hr-heo-formplugin", new Object[0]),
                    "0px", "3px", 12);
            LabelAp lblLimitAp = createLabelAp("label",
                    ResManager.loadKDString("长期有效", "PrecreViewPlugin_9", "hr-heo-formplugin", new Object[0]), "10px",
                    "3px", 12);
            lblLimitNameAp.setForeColor("#666666");
            lblLimitAp.setForeColor("#666666");
            limitPanel.getItems().add(lblLimitNameAp);
            limitPanel.getItems().add(lblLimitAp);
        } else {
            LabelAp lblLimitNameAp = createLabelAp("label",
                    ResManager.loadKDString("有效期至:", "PrecreViewPlugin_8", "hr-heo-formplugin", new Object[0]),
                    "0px", "3px", 12);
            LabelAp lblLimitAp = createLabelAp("label",
                    ResManager.loadKDString("未填写", "PrecreViewPlugin_10", "hr-heo-formplugin", new Object[0]), "10px",
                    "3px", 12);
            lblLimitNameAp.setForeColor("#666666");
            lblLimitAp.setForeColor("#666666");
            limitPanel.getItems().add(lblLimitNameAp);
            limitPanel.getItems().add(lblLimitAp);
        }

        // The country panel is always added, but it is filled only when the name equals the
        // passport string, so types that fall back to this layout show no country code.
        FlexPanelAp countryPanel = createLimitPanelAp("countrypanel", "countrypanel");
        if (null != countryCodeName
                && ResManager.loadKDString("护照", "PrecreViewPlugin_0", "hr-heo-formplugin", new Object[0])
                .equals(name)) {
            LabelAp lblcountryCodeNameAp = createLabelAp("label",
                    ResManager.loadKDString("国家码:", "PrecreViewPlugin_11", "hr-heo-formplugin", new Object[0]),
                    "0px", "0px", 12);
            LabelAp lblcountryCodeAp = createLabelAp("label", countryCodeName, "10px", "0px", 12);
            lblcountryCodeNameAp.setForeColor("#666666");
            lblcountryCodeAp.setForeColor("#666666");
            countryPanel.getItems().add(lblcountryCodeNameAp);
            countryPanel.getItems().add(lblcountryCodeAp);
        }

        // Validity row goes before the country row; both get the 5px top margin from
        // createLimitPanelAp.
        flexPanelAp.getItems().add(limitPanel);
        flexPanelAp.getItems().add(countryPanel);
    }

    /**
     * 港澳台通行证护照样式
     */
    private void setHKTWPassport(FlexPanelAp flexPanelAp, String name, String personName, String number, String endDate, Boolean isnofixedterm, String countryCodeName, String region, String description){
        // 中间布局中的第一层布局——放置证件信息
        FlexPanelAp namePanel = createNamePanelAp("blankpanel", "blankpanel");

        //姓名
        LabelAp lblpersonInfoAp = createLabelAp("label", personName, "0px", "0px", 16);
        // Same name row as the passport layout: the person's name at the left, the type name
        // pushed right.
        lblpersonInfoAp.setForeColor("#333333");
        FlexPanelAp precrePanel = createCarNamePanelAp("precrepanel");
        //证件类型
        LabelAp lblNameAp = createLabelAp("label", name, "0px", "0px", 14);
        lblNameAp.setForeColor("#333333");
        precrePanel.getItems().add(lblNameAp);
        namePanel.getItems().add(lblpersonInfoAp);
        namePanel.getItems().add(precrePanel);
        flexPanelAp.getItems().add(namePanel);

        // 中间布局中的第二层布局——证件号
        FlexPanelAp personInfoPanel = createPersonPanelAp("blankpanel", "blankpanel");
        //证件号
        LabelAp lblNumberAp = createLabelAp("label", number, "0px", "0PX", 16);
        lblNumberAp.setForeColor("#666666");
        personInfoPanel.getItems().add(lblNumberAp);
        flexPanelAp.getItems().add(personInfoPanel);

        // 中间布局中的第三层布局——证件期限
        FlexPanelAp limitPanel = createLimitPanelAp("blankpanel", "blankpanel");
        // Same three-way validity choice as the passport layout, giving one label pair in the
        // limit panel.
        if (null != endDate) {
            LabelAp lblLimitNameAp = createLabelAp("label",
                    ResManager.loadKDString("有效期至:", "PrecreViewPlugin_8", "hr-heo-formplugin", new Object[0]),
                    "0px", "3px", 12);
            LabelAp lblLimitAp = createLabelAp("label", endDate, "10px", "3px", 12);
            lblLimitNameAp.setForeColor("#666666");
            lblLimitAp.setForeColor("#666666");
            limitPanel.getItems().add(lblLimitNameAp);
            limitPanel.getItems().add(lblLimitAp);
        } else if (isnofixedterm) {
            LabelAp lblLimitNameAp = createLabelAp("label",
                    ResManager.loadKDString("有效期至:", "PrecreViewPlugin_8", "hr-heo-formplugin", new Object[0]),
                    "0px", "3px", 12);
            LabelAp lblLimitAp = createLabelAp("label",
                    ResManager.loadKDString("长期有效", "PrecreViewPlugin_9", "hr-heo-formplugin", new Object[0]), "10px",
                    "3px", 12);
            lblLimitNameAp.setForeColor("#666666");
            lblLimitAp.setForeColor("#666666");
            limitPanel.getItems().add(lblLimitNameAp);
            limitPanel.getItems().add(lblLimitAp);
        } else {
            LabelAp lblLimitNameAp = createLabelAp("label",
                    ResManager.loadKDString("有效期至:", "PrecreViewPlugin_8", "hr-heo-formplugin", new Object[0]),
                    "0px", "3px", 12);
            LabelAp lblLimitAp = createLabelAp("label",
                    ResManager.loadKDString("未填写", "PrecreViewPlugin_10", "hr-heo-formplugin", new Object[0]), "10px",
                    "3px", 12);
            lblLimitNameAp.setForeColor("#666666");
            lblLimitAp.setForeColor("#666666");
            limitPanel.getItems().add(lblLimitNameAp);
            limitPanel.getItems().add(lblLimitAp);
        }

        if (null != countryCodeName
                && ResManager.loadKDString("护照", "PrecreViewPlugin_0", "hr-heo-formplugin", new Object[0])
                .equals(name)) {
            LabelAp lblcountryCodeNameAp = createLabelAp("label",
                    ResManager.loadKDString("国家码:", "PrecreViewPlugin_11", "hr-heo-formplugin", new Object[0]),
                    "18px", "0px", 12);
            LabelAp lblcountryCodeAp = createLabelAp("label", countryCodeName, "10px", "0px", 12);
            lblcountryCodeNameAp.setForeColor("#666666");
            lblcountryCodeAp.setForeColor("#666666");
            limitPanel.getItems().add(lblcountryCodeNameAp);
            limitPanel.getItems().add(lblcountryCodeAp);
        }

        // The region panel reuses the key "countrypanel" and is added even when empty, keeping the
        // row spacing the same.
        FlexPanelAp regionPanel = createLimitPanelAp("countrypanel", "countrypanel");
        if (!HRStringUtils.isEmpty(region)) {
            LabelAp lblRegionNameAp = createLabelAp("label",
                    ResManager.loadKDString("所属地:", "PrecreViewPlugin_12", "hr-heo-formplugin", new Object[0]),
                    "0px", "0px", 12);
            LabelAp lblRegionAp = createLabelAp("label", region, "10px", "0px", 12);
            lblRegionNameAp.setForeColor("#666666");
            lblRegionAp.setForeColor("#666666");
            regionPanel.getItems().add(lblRegionNameAp);
            regionPanel.getItems().add(lblRegionAp);
        }

        // The remark row is shown only when the description is non-empty.
        FlexPanelAp descriptionPanel = createLimitPanelAp("descpanel", "descpanel");
        if (!HRStringUtils.isEmpty(description)) {
            LabelAp lblDescNameAp = createLabelAp("label",
                    ResManager.loadKDString("备 注:", "PrecreViewPlugin_13", "hr-heo-formplugin", new Object[0]),
                    "0px", "0px", 12);
            LabelAp lblDescCodeAp = createLabelAp("label", description, "10px", "0px", 12);
            lblDescNameAp.setForeColor("#666666");
            lblDescCodeAp.setForeColor("#666666");
            descriptionPanel.getItems().add(lblDescNameAp);
            descriptionPanel.getItems().add(lblDescCodeAp);
        }

        // Row order is validity, region, remark; empty panels still take their 5px top margin.
        flexPanelAp.getItems().add(limitPanel);
        flexPanelAp.getItems().add(regionPanel);
        flexPanelAp.getItems().add(descriptionPanel);
    }

    /**
     * 驾驶证样式
     */
    private void setDrvingLicense(FlexPanelAp flexPanelAp, String name, String personName, String number, String endDate, Boolean isnofixedterm, String region){
        // 中间布局中的第一层布局——放置证件信息
        FlexPanelAp namePanel = createNamePanelAp("blankpanel", "blankpanel");

        //姓名
        LabelAp lblpersonInfoAp = createLabelAp("label", personName, "0px", "0px", 16);
        // Same name row as the other layouts.
        lblpersonInfoAp.setForeColor("#333333");
        FlexPanelAp carPanel = createCarNamePanelAp("precrepanel");
        //证件类型
        LabelAp lblNameAp = createLabelAp("label", name, "0px", "0px", 14);
        lblNameAp.setForeColor("#333333");
        carPanel.getItems().add(lblNameAp);
        namePanel.getItems().add(lblpersonInfoAp);
        namePanel.getItems().add(carPanel);
        flexPanelAp.getItems().add(namePanel);

        // 中间布局中的第二层布局——证件号
        FlexPanelAp personInfoPanel = createPersonPanelAp("blankpanel", "blankpanel");
        //证件号
        LabelAp lblNumberAp = createLabelAp("label", number, "0px", "0PX", 16);
        lblNumberAp.setForeColor("#666666");
        personInfoPanel.getItems().add(lblNumberAp);
        flexPanelAp.getItems().add(personInfoPanel);

        // 中间布局中的第三层布局——证件期限
        FlexPanelAp limitPanel = createLimitPanelAp("blankpanel", "blankpanel");

        //设置有效日期
        if (null != endDate) {
            LabelAp lblLimitNameAp = createLabelAp("label",
                    ResManager.loadKDString("有效期至:", "PrecreViewPlugin_8", "hr-heo-formplugin", new Object[0]),
                    "0px", "3px", 12);
            LabelAp lblLimitAp = createLabelAp("label", endDate, "10px", "3px", 12);
            lblLimitNameAp.setForeColor("#666666");
            lblLimitAp.setForeColor("#666666");
            limitPanel.getItems().add(lblLimitNameAp);
            limitPanel.getItems().add(lblLimitAp);
        }

        if (isnofixedterm) {
            LabelAp lblLimitNameAp = createLabelAp("label",
                    ResManager.loadKDString("有效期至:", "PrecreViewPlugin_8", "hr-heo-formplugin", new Object[0]),
                    "0px", "3px", 12);
            LabelAp lblLimitAp = createLabelAp("label",
                    ResManager.loadKDString("长期有效", "PrecreViewPlugin_9", "hr-heo-formplugin", new Object[0]), "10px",
                    "3px", 12);
            lblLimitNameAp.setForeColor("#666666");
            lblLimitAp.setForeColor("#666666");
            limitPanel.getItems().add(lblLimitNameAp);
            limitPanel.getItems().add(lblLimitAp);

        }

        // Region row keyed "countrypanel" like the pass layout; labels only when region is
        // non-empty.
        FlexPanelAp regionPanel = createLimitPanelAp("countrypanel", "countrypanel");
        if (!HRStringUtils.isEmpty(region)) {
            LabelAp lblRegionNameAp = createLabelAp("label",
                    ResManager.loadKDString("所属地:", "PrecreViewPlugin_12", "hr-heo-formplugin", new Object[0]),
                    "0px", "0px", 12);
            LabelAp lblRegionAp = createLabelAp("label", region, "10px", "0px", 12);
            lblRegionNameAp.setForeColor("#666666");
            lblRegionAp.setForeColor("#666666");
            regionPanel.getItems().add(lblRegionNameAp);
            regionPanel.getItems().add(lblRegionAp);
        }

        // The limit panel is added after both checks, so its contents already reflect either case.
        flexPanelAp.getItems().add(limitPanel);
        flexPanelAp.getItems().add(regionPanel);
    }

    /**
     * Identity card layout: name row and number row, then a separate validity panel for each of a
     * date and the permanent flag (none when both are absent), and an issuing authority row added
     * even when the authority is null.
     */
    private void setIDcard(FlexPanelAp flexPanelAp, String name, String personName, String number, String endDate, Boolean isnofixedterm, String issuAuthority){
        // 中间布局中的第一层布局——放置证件信息
        FlexPanelAp namePanel = createNamePanelAp("blankpanel", "blankpanel");

        //姓名
        LabelAp lblpersonInfoAp = createLabelAp("label", personName, "0px", "0px", 16);
        lblpersonInfoAp.setForeColor("#333333");
        FlexPanelAp carPanel = createCarNamePanelAp("precrepanel");
        //证件类型
        LabelAp lblNameAp = createLabelAp("label", name, "0px", "0px", 14);
        lblNameAp.setForeColor("#333333");
        carPanel.getItems().add(lblNameAp);
        namePanel.getItems().add(lblpersonInfoAp);
        namePanel.getItems().add(carPanel);
        flexPanelAp.getItems().add(namePanel);

        // 中间布局中的第二层布局——证件号
        FlexPanelAp numberPanel = createPersonPanelAp("blankpanel", "blankpanel");
        //证件号
        LabelAp lblNumberAp = createLabelAp("label", number, "0px", "0PX", 16);
        lblNumberAp.setForeColor("#666666");
        numberPanel.getItems().add(lblNumberAp);
        flexPanelAp.getItems().add(numberPanel);

        // Unlike the other layouts, the validity panel is created and added inside the check, so a
        // card without a date adds no row for it.
        if (null != endDate) {
            // 中间布局中的第三层布局
            FlexPanelAp limitPanel = createLimitPanelAp("blankpanel", "blankpanel");
            //设置有效日期
            LabelAp lblLimitNameAp = createLabelAp("label",
                    ResManager.loadKDString("有效期至:", "PrecreViewPlugin_8", "hr-heo-formplugin", new Object[0]),
                    "0px", "3PX", 12);
            LabelAp lblLimitAp = createLabelAp("label", endDate, "10px", "3PX", 12);
            lblLimitNameAp.setForeColor("#666666");
            lblLimitAp.setForeColor("#666666");
            limitPanel.getItems().add(lblLimitNameAp);
            limitPanel.getItems().add(lblLimitAp);
            flexPanelAp.getItems().add(limitPanel);
        }

        // A credential with both a date and the permanent flag gets two validity rows, one from
        // each check.
        if (isnofixedterm) {
            // 中间布局中的第三层布局
            FlexPanelAp limitPanel = createLimitPanelAp("blankpanel", "blankpanel");
            //设置有效日期
            LabelAp lblLimitNameAp = createLabelAp("label",
                    ResManager.loadKDString("有效期至:", "PrecreViewPlugin_8", "hr-heo-formplugin", new Object[0]),
                    "0px", "3PX", 12);
            LabelAp lblLimitAp = createLabelAp("label",
                    ResManager.loadKDString("长期有效", "PrecreViewPlugin_9", "hr-heo-formplugin", new Object[0]), "10px",
                    "3PX", 12);
            lblLimitNameAp.setForeColor("#666666");
            lblLimitAp.setForeColor("#666666");
            limitPanel.getItems().add(lblLimitNameAp);
            limitPanel.getItems().add(lblLimitAp);
            flexPanelAp.getItems().add(limitPanel);

        }

        //设置签发机关
        FlexPanelAp AssignPanel = createLimitPanelAp("blankpanel", "blankpanel");
        // The issuing authority row has no emptiness check, so its caption always shows.
        LabelAp lblissueNameAp = createLabelAp("label",
                ResManager.loadKDString("签发机关:", "PrecreViewPlugin_14", "hr-heo-formplugin", new Object[0]), "0px",
                "0PX", 12);
        LabelAp lblissueAp = createLabelAp("label", issuAuthority, "10px", "0PX", 12);
        lblissueNameAp.setForeColor("#666666");
        lblissueAp.setForeColor("#666666");
        AssignPanel.getItems().add(lblissueNameAp);
        AssignPanel.getItems().add(lblissueAp);
        flexPanelAp.getItems().add(AssignPanel);
    }

    /**
     * 证件类型的中间布局配置放在这个图标面板里面
     */
    private FlexPanelAp createAllFlexPanelAp(String key) {
        // 中间布局
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        // The key carries the credential id, such as "allflexpanel1001" for id 1001, while the
        // name is fixed.
        flexPanelAp.setKey(key);
        flexPanelAp.setName(new LocaleString("precrepanel"));
        // 280 wide with 20px left and right padding leaves 240px for content; 150px high plus the
        // 22px operate row gives the card's 172px.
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
        return flexPanelAp;
    }

    /**
     * 创建指定按钮的布局
     */
    private FlexPanelAp createOperatePanelAp(String key) {
        // A full-width 22px row aligned center that holds only the edit icon container.
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(key);
        panelAp.setWidth(new LocaleString("100%"));
        panelAp.setHeight(new LocaleString("22px"));
        panelAp.setWrap(false);
        panelAp.setGrow(0);
        panelAp.setAlignItems("center");
        panelAp.setJustifyContent("flex-start");

        // 编辑图标布局
        FlexPanelAp editImageFlex = new FlexPanelAp();
        // This inner panel grows to take the whole row and right-justifies its content, which
        // pushes the icon to the right edge.
        editImageFlex.setKey("perfectflex");
        editImageFlex.setHeight(new LocaleString("22px"));
        editImageFlex.setWrap(false);
        editImageFlex.setGrow(1);
        editImageFlex.setAlignItems("center");
        editImageFlex.setJustifyContent("flex-end");
        // 编辑图标
        ImageAp editImageAp = new ImageAp();
        editImageAp.setKey(KEY_EDITIMGAP);
        editImageAp.setWidth(new LocaleString("12px"));
        editImageAp.setHeight(new LocaleString("12px"));
        editImageAp.setImageKey("/icons/pc/other/hr_bj_12_10.png");
        // Clickable lets the image raise click events under the shared KEY_EDITIMGAP key.
        editImageAp.setClickable(true);
        Margin editMargin = new Margin();
        // The 18px right margin keeps the icon off the card's right edge.
        editMargin.setRight("18px");
        Style editStyle = new Style();
        editStyle.setMargin(editMargin);
        editImageAp.setStyle(editStyle);
        editImageFlex.getItems().add(editImageAp);
        panelAp.getItems().add(editImageFlex);

        return panelAp;
    }

    /**
     * 证件类型名称布局打底配置
     */
    private FlexPanelAp createNamePanelAp(String key, String name) {
        // 中间布局中的第一层布局
        FlexPanelAp panelAp = new FlexPanelAp();
        // Full-width, non-wrapping row, left-justified and vertically centered, holding the person
        // name and the type-name panel.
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
     * 证件类型名称打底配置，比如身份证，护照，驾驶证等
     */
    private FlexPanelAp createCarNamePanelAp(String key) {
        // Right-justified row with no width set; it holds only the type-name label.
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
     * 证件有效期面板配置
     */
    private FlexPanelAp createLimitPanelAp(String key, String name) {
        // Full-width row with a 5px top gap, used for validity, country, region, remark and
        // authority rows.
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
     * 人员信息面板配置
     */
    private FlexPanelAp createPersonPanelAp(String key, String name) {
        // Like createLimitPanelAp but with a 10px top gap, which separates the number row from the
        // name row.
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
     * 面板中证件类型，具体内容打底配置
     */
    private LabelAp createLabelAp(String key, String name, String marginLeft, String marginTop, int fontSize) {
        // Callers all pass the key "label"; the display text is set as the label's name.
        LabelAp lblName = new LabelAp();
        lblName.setKey(key);
        lblName.setName(new LocaleString(name));
        // White is the default color; every caller in this class replaces it with #333333 or
        // #666666.
        lblName.setForeColor("#ffffff");
        lblName.setFontSize(fontSize);
        Style style = new Style();
        Margin margin = new Margin();
        // Margins are passed as CSS-like strings such as "10px" or "3PX" and go into the style
        // unchanged.
        margin.setLeft(marginLeft);
        margin.setTop(marginTop);
        style.setMargin(margin);
        lblName.setStyle(style);
        return lblName;
    }



}

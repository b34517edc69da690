/*
 * Builds identity-document cards at runtime. Before binding, createFlexpanelAp reads the person's
 * credential record through QueryPercreData and assembles a parent FlexPanelAp metadata tree that
 * holds at most one card. The tree's children are turned into runtime controls, added to
 * flexpanelapcontent, indexed on the view, and the container's metadata is replaced so the client
 * renders them. The credential type name selects the layout: the ID-card, driving-licence and
 * passport layouts differ in background image and in which labels they show, and any other name
 * uses the passport layout. The create*Ap helpers only set key, name, size and margins on new
 * metadata objects.
 */
package kd.hr.heo.formplugin.web.file;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.container.Container;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.dbquery.QueryPercreData;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * @Description 证件信息详情 
 * kd.hr.heo.formplugin.web.file.PersonPercreEdit
 */
public class PersonPercreEdit extends HRDataBaseEdit {
	@Override
    public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 页面加载时将用户的证件信息显示到卡片中
		FlexPanelAp flexPanel = createFlexpanelAp(null, null);
		// 通过控件控制对象添加新控件
		Container container = (Container) this.getView().getControl("flexpanelapcontent");
		// The order is items, then index, then metadata: the runtime container gets the new
		// controls, the view registers them by key, and the client receives the matching layout.
		container.getItems().addAll(((Container) flexPanel.buildRuntimeControl()).getItems());
		this.getView().createControlIndex(container.getItems());
		this.getView().updateControlMetadata("flexpanelapcontent", flexPanel.createControl());
    }
    
    /**
     * @param e 参数
     * @param dataEntity 动态对象
     * @return kd.bos.metadata.form.container.FlexPanelAp
     * @Description : 拼装证件 FlexPanelAp
     */
	private FlexPanelAp createFlexpanelAp(BizDataEventArgs e, DynamicObject dataEntity) {
		// The id is null when the "person" parameter is absent, and it is passed to the query as
		// is.
		Long personId = HRJSONUtils
				.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
		FlexPanelAp flexPanelParentAp = new FlexPanelAp();
		flexPanelParentAp.setKey("parentPanel");
		flexPanelParentAp.setName(new LocaleString("parentPanel"));
		// A grow factor of 0 keeps the parent panel from stretching beyond the space its card
		// needs.
		flexPanelParentAp.setGrow(0);
		//证件信息
		DynamicObject dy = QueryPercreData.queryPercreInfo(personId);
		// With no credential record the parent panel stays empty, so the container gains no items.
		if (dy != null) {
			String name = dy.getString("credentialstype.name");//证件类型名称
			// An empty type name or code is replaced by the localized "not filled in" text, so the
			// card never shows a blank title or number.
			if (StringUtils.isEmpty(name)) {
				name = ResManager.loadKDString("未填写", "PersonPercreEdit_0", "hr-heo-formplugin");
			}
			String personName = dy.getString("cardname");//证件人名字
			String number = dy.getString("code");//证件编码
			if (StringUtils.isEmpty(number)) {
				number = ResManager.loadKDString("未填写", "PersonPercreEdit_0", "hr-heo-formplugin");
			}
			Date date = dy.getDate("expirationdate");//有效期限日期
			String endDate = "";
			// Permanent credentials show the localized permanent text instead of a date. Otherwise
			// the expiry is written with dots between year, month and day, and a missing date
			// leaves the text empty.
			if (dy.getBoolean("ispermanent")) {
				endDate = ResManager.loadKDString("永久有效", "PersonPercreEdit_1", "hr-heo-formplugin");
			} else {
				if (!ObjectUtils.isEmpty(date)) {
					endDate = DateFormatUtils.format(date, "yyyy.MM.dd");
				}
			}
			String description = dy.getString("description");//护照签发地
			String issuAuthority = dy.getString("issuingauthority");//身份证签发机关
			String region = dy.getString("region");//驾照所属地区
			Long id = dy.getLong("id");
			// The card key includes the record id, so id 42 gives "allflexpanel42".
			FlexPanelAp flexPanelAp = createAllFlexPanelAp("allflexpanel" + id);
			if (!StringUtils.isEmpty(name)) {
				// Matching uses Chinese display-name literals, so a type name in another language,
				// or the fallback text, goes to the default branch and gets the passport layout.
				switch (name) {
					case "身份证":
						setIDcard(flexPanelAp, name, number, endDate, issuAuthority);
						break;
					case "驾照":
						setDrvingLicense(flexPanelAp, name, personName, number, endDate, region);
						break;
					case "护照":
						setPassport(flexPanelAp, name, personName, number, endDate, description);
						break;
					default:
						setPassport(flexPanelAp, name, personName, number, endDate, description);
						break;
				}
			}
			flexPanelParentAp.getItems().add(flexPanelAp);
		}
		return flexPanelParentAp;
	}
	
    /**
     * @param flexPanelAp FlexPanelAp控件
     * @param name 证书类型
     * @param personName 证件人姓名
     * @param number 证件编码 
     * @param endDate 有效期限日期
     * @param region 所属地区
     * @Description : 证书类型为驾照时
     */
	private void setDrvingLicense(FlexPanelAp flexPanelAp, String name, String personName, String number, String endDate,
			String region) {
		// Driving-licence card: a title row, then the holder name and number side by side at fixed
		// widths of 110px and 130px inside the 280px card, then one row with expiry and region.
		flexPanelAp.setBackgroundImg("/images/pc/cardbackground/card_security_280_150.png");
		FlexPanelAp namePanel = createNamePanelAp("blankpanel", "blankpanel");
		LabelAp lblNameAp = createLabelAp("label", name, "20px", "5px", 16);
		namePanel.getItems().add(lblNameAp);
		flexPanelAp.getItems().add(namePanel);
		FlexPanelAp personInfoPanel = createPersonPanelAp("blankpanel", "blankpanel");
		LabelAp lblpersonInfoAp = createLabelAp("label", personName, "20px", "5px", 12);
		lblpersonInfoAp.setWidth(new LocaleString("110px"));
		personInfoPanel.getItems().add(lblpersonInfoAp);
		// The number uses font size 16 to match the title; the other value labels use 12.
		LabelAp lblNumberAp = createLabelAp("label", number, "10px", "0PX", 16);
		lblNumberAp.setWidth(new LocaleString("130px"));
		personInfoPanel.getItems().add(lblNumberAp);
		flexPanelAp.getItems().add(personInfoPanel);
		FlexPanelAp limitPanel = createLimitPanelAp("blankpanel", "blankpanel");
		LabelAp lblLimitNameAp = createLabelAp("label",
				ResManager.loadKDString("有效期至:", "PersonPercreEdit_2", "hr-heo-formplugin"), "20px", "5px", 12);
		LabelAp lblLimitAp = createLabelAp("label", endDate, "10px", "5px", 12);
		limitPanel.getItems().add(lblLimitNameAp);
		limitPanel.getItems().add(lblLimitAp);
		
		// The region label and its value go on the same row as the expiry, after it, with smaller
		// left margins.
		LabelAp lblcountryCodeNameAp = createLabelAp("label", ResManager.loadKDString("所属地:", "PersonPercreEdit_3", "hr-heo-formplugin"),"10px", "5px", 12);
		LabelAp lblcountryCodeAp = createLabelAp("label", region, "10px", "5px", 12);
		limitPanel.getItems().add(lblcountryCodeNameAp);
		limitPanel.getItems().add(lblcountryCodeAp);
		flexPanelAp.getItems().add(limitPanel);
		
	}

	/**
     * @param flexPanelAp FlexPanelAp控件
     * @param name 证书类型
     * @param number 证件编码 
     * @param endDate 有效期限日期
     * @param issuAuthority 签发机关
     * @Description : 证书类型为身份证时
     */
	private void setIDcard(FlexPanelAp flexPanelAp, String name, String number, String endDate, String issuAuthority) {
		// ID-card card: it uses the same background as the driving licence but shows no holder
		// name. The number sits on its own labelled row, followed by an expiry row and an
		// issuing-authority row.
		flexPanelAp.setBackgroundImg("/images/pc/cardbackground/card_security_280_150.png");
		FlexPanelAp namePanel = createNamePanelAp("blankpanel", "blankpanel");
		LabelAp lblNameAp = createLabelAp("label", name, "20px", "5px", 16);
		namePanel.getItems().add(lblNameAp);
		flexPanelAp.getItems().add(namePanel);
		FlexPanelAp numberPanel = createPersonPanelAp("blankpanel", "blankpanel");
		LabelAp lblNumberNameAp = createLabelAp("label", ResManager.loadKDString("证件号:", "PersonPercreEdit_4","hr-heo-formplugin"), "20px", "5px", 12);
		numberPanel.getItems().add(lblNumberNameAp);
		LabelAp lblNumberAp = createLabelAp("label", number, "10px", "0PX", 16);
		numberPanel.getItems().add(lblNumberAp);
		flexPanelAp.getItems().add(numberPanel);
		FlexPanelAp limitPanel = createLimitPanelAp("blankpanel", "blankpanel");
		// Labels in this layout use a zero top margin, where the other layouts use 5px, so the
		// rows sit tighter on the card.
		LabelAp lblLimitNameAp = createLabelAp("label", ResManager.loadKDString("有效期至:", "PersonPercreEdit_2", "hr-heo-formplugin"), "20px", "0PX", 12);
		LabelAp lblLimitAp = createLabelAp("label", endDate, "10px", "0PX", 12);
		limitPanel.getItems().add(lblLimitNameAp);
		limitPanel.getItems().add(lblLimitAp);
		flexPanelAp.getItems().add(limitPanel);
		// The issuing-authority row is built with the same helper as the expiry row, giving it the
		// same 5px top spacing.
		FlexPanelAp AssignPanel = createLimitPanelAp("blankpanel", "blankpanel");
		LabelAp lblissueNameAp = createLabelAp("label", ResManager.loadKDString("签发地:", "PersonPercreEdit_5", "hr-heo-formplugin"),"20px", "0PX", 12);
		LabelAp lblissueAp = createLabelAp("label", issuAuthority, "10px", "0PX", 12);
		AssignPanel.getItems().add(lblissueNameAp);
		AssignPanel.getItems().add(lblissueAp);
		flexPanelAp.getItems().add(AssignPanel);
	}

	/**
     * @param name 证书类型
     * @param personName 用户名
     * @param number 证件编码
     * @param endDate 有效期限日期
     * @param description 护照签发地
     * @Description : 证书类型为护照时
     */
	private void setPassport(FlexPanelAp flexPanelAp, String name, String personName, String number, String endDate,
			String description) {
		// Passport card, also used for any unrecognised type: a different background, a title row,
		// then name and number side by side at the same widths as the licence, then expiry.
		flexPanelAp.setBackgroundImg("/images/pc/cardbackground/card_contact_280_150.png");
		FlexPanelAp namePanel = createNamePanelAp("blankpanel", "blankpanel");
		LabelAp lblNameAp = createLabelAp("label", name, "20px", "5px", 16);
		namePanel.getItems().add(lblNameAp);
		flexPanelAp.getItems().add(namePanel);
		FlexPanelAp personInfoPanel = createPersonPanelAp("blankpanel", "blankpanel");
		LabelAp lblpersonInfoAp = createLabelAp("label", personName, "20px", "5px", 12);
		lblpersonInfoAp.setWidth(new LocaleString("110px"));
		personInfoPanel.getItems().add(lblpersonInfoAp);
		// Unlike the licence layout, the passport number here uses font size 12 and a 5px top
		// margin.
		LabelAp lblNumberAp = createLabelAp("label", number, "10px", "5px", 12);
		lblNumberAp.setWidth(new LocaleString("130px"));
		personInfoPanel.getItems().add(lblNumberAp);
		flexPanelAp.getItems().add(personInfoPanel);
		FlexPanelAp limitPanel = createLimitPanelAp("blankpanel", "blankpanel");
		LabelAp lblLimitNameAp = createLabelAp("label",
				ResManager.loadKDString("有效期至:", "PersonPercreEdit_2", "hr-heo-formplugin"), "20px", "5px", 12);
		LabelAp lblLimitAp = createLabelAp("label", endDate, "10px", "5px", 12);
		limitPanel.getItems().add(lblLimitNameAp);
		limitPanel.getItems().add(lblLimitAp);
		flexPanelAp.getItems().add(limitPanel);
	}
	
	/**
     * @param key key
     * @return kd.bos.metadata.form.container.FlexPanelAp
     * @Description : 证件整块面板
     */
	private FlexPanelAp createAllFlexPanelAp(String key) {
		// The card is 280 by 150 pixels, the same size as the background images it uses. It is
		// clickable and has a 5px top and 20px right margin to space it from neighbours.
		FlexPanelAp flexPanelAp = new FlexPanelAp();
		flexPanelAp.setKey(key);
		flexPanelAp.setName(new LocaleString("precrepanel"));
		flexPanelAp.setWidth(new LocaleString("280px"));
		flexPanelAp.setHeight(new LocaleString("150px"));
		flexPanelAp.setGrow(0);
		flexPanelAp.setClickable(true);
		Style style = new Style();
		Margin margin = new Margin();
		margin.setTop("5px");
		margin.setRight("20px");
		style.setMargin(margin);
		flexPanelAp.setStyle(style);
		return flexPanelAp;
	}
	
	/**
     * @param key key
     * @param name 名称
     * @return kd.bos.metadata.form.container.FlexPanelAp
     * @Description : 证件名面板
     */
	private FlexPanelAp createNamePanelAp(String key, String name) {
		// This builds the same panel as createPersonPanelAp; createLimitPanelAp differs only in
		// using a 5px top margin instead of 10px.
		FlexPanelAp panelAp = new FlexPanelAp();
		panelAp.setKey(key);
		panelAp.setName(new LocaleString(name));
		// Full width makes each row span the whole card, so successive rows stack vertically.
		panelAp.setWidth(new LocaleString("100%"));
		Style style = new Style();
		Margin margin = new Margin();
		margin.setTop("10px");
		style.setMargin(margin);
		panelAp.setStyle(style);
		return panelAp;
	}
	
    /**
     * @param key key
     * @param name 名称
     * @return kd.bos.metadata.form.container.FlexPanelAp
     * @Description : 有效期面板
     */
	private FlexPanelAp createLimitPanelAp(String key, String name) {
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
     * @param key key
     * @param name 名称
     * @return kd.bos.metadata.form.container.FlexPanelAp
     * @Description : 呈现信息面板
     */
	private FlexPanelAp createPersonPanelAp(String key, String name) {
		// Used for the name-and-number row; it keeps a 10px gap below the title row.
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
     * @param key key
     * @param name 名称
     * @param marginLeft 左边距
     * @param marginTop 上边距
     * @param fontSize 字体大小
     * @return kd.bos.metadata.form.control.LabelAp
     * @Description : 文字label
     */
	private LabelAp createLabelAp(String key, String name, String marginLeft, String marginTop, int fontSize) {
		LabelAp lblName = new LabelAp();
		lblName.setKey(key);
		// The name is the text the label displays, wrapped unlocalized in a LocaleString; null
		// values such as an absent holder name are passed through unchanged.
		lblName.setName(new LocaleString(name));
		// White text is fixed for every label, which relies on the card backgrounds being dark
		// enough to read it.
		lblName.setForeColor("#ffffff");
		lblName.setFontSize(fontSize);
		Style style = new Style();
		Margin margin = new Margin();
		margin.setLeft(marginLeft);
		margin.setTop(marginTop);
		style.setMargin(margin);
		lblName.setStyle(style);
		return lblName;
	}
}

/*
 * Form plugin for a person's ten social contact fields, copied from the form's custom parameters
 * before binding and written to the heo_contact entity when save is clicked. Saving updates the
 * record returned by the social-info query for the person; if none comes back, it builds a new
 * heo_contact object linked through the pre-enrollment lookup and inserts it. Either branch then
 * writes an operation log with the current user id. Close switches the parent view from its update
 * panel back to its display panel.
 */
package kd.hr.heo.formplugin.web.file;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.dbquery.QueryContactData;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.business.register.dataservice.PreOEOPLogServiceHelper;

/**
 * @Description 个人档案 - 个人联系人信息 - 社交联系方式
 */
public class ContactSocialPlugin extends HRDynamicFormBasePlugin {

	/** 编辑页 */
	private static final String BTN_SAVE = "btnsave";// 保存
	private static final String BTN_CLOSE = "btnclose";// 关闭

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		this.addClickListeners(BTN_SAVE, BTN_CLOSE);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control source = (Control) evt.getSource();
		// The person id is read from the "person" custom param on every click, though only save
		// uses it.
		Long personId = HRJSONUtils
				.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
		switch (source.getKey()) {
		case BTN_SAVE:
			updateContact(personId);
			break;

		case BTN_CLOSE:
			// Close acts on the parent view: its social display panel is shown and its social
			// update panel is hidden.
			this.getView().getParentView().setVisible(Boolean.TRUE, new String[] { "socialpanelap" });
			this.getView().getParentView().setVisible(Boolean.FALSE, new String[] { "socialupdatepanelap" });
			break;

		default:
			break;
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// Both buttons are hidden once data is bound.
		this.getView().setVisible(Boolean.FALSE, new String[] { BTN_SAVE });
		this.getView().setVisible(Boolean.FALSE, new String[] { BTN_CLOSE });
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// Runs before binding so the values copied from custom params are already in the model
		// when the view is bound.
		setPersonInfo();
	}

	/** 设置当前员工信息 */
	private void setPersonInfo() {
		Map<String, Object> socailMap = this.getView().getFormShowParameter().getCustomParams();
		// All custom params are read; a key that is absent from the map gives null, and that null
		// is passed to its field.
		if (!ObjectUtils.isEmpty(socailMap)) {
			this.getView().getModel().setValue("wechat", socailMap.get("wechat"));
			this.getView().getModel().setValue("qq", socailMap.get("qq"));
			this.getView().getModel().setValue("blog", socailMap.get("blog"));
			this.getView().getModel().setValue("facebook", socailMap.get("facebook"));
			this.getView().getModel().setValue("linkin", socailMap.get("linkin"));
			this.getView().getModel().setValue("twitter", socailMap.get("twitter"));
			this.getView().getModel().setValue("yunzhijia", socailMap.get("yunzhijia"));
			this.getView().getModel().setValue("google", socailMap.get("google"));
			this.getView().getModel().setValue("skype", socailMap.get("skype"));
			this.getView().getModel().setValue("whatsapp", socailMap.get("whatsapp"));
		}
	}

	/** 更新联系人 */
	private void updateContact(Long personId) {
		// Helper bound to heo_contact; used for the update in one branch and the insert in the
		// other.
		HRBaseServiceHelper percontactHelper = new HRBaseServiceHelper("heo_contact");
		DynamicObject contactDy = QueryContactData.queryPerSocialInfo(personId);

		if (!ObjectUtils.isEmpty(contactDy)) {
			// Objects.toString with a default turns a null model value into an empty string, so
			// none of the ten fields is written as null.
			contactDy.set("wechat", Objects.toString(this.getView().getModel().getValue("wechat"), ""));
			contactDy.set("qq", Objects.toString(this.getView().getModel().getValue("qq"), ""));
			contactDy.set("blog", Objects.toString(this.getView().getModel().getValue("blog"), ""));
			contactDy.set("facebook", Objects.toString(this.getView().getModel().getValue("facebook"), ""));
			contactDy.set("linkin", Objects.toString(this.getView().getModel().getValue("linkin"), ""));
			contactDy.set("twitter", Objects.toString(this.getView().getModel().getValue("twitter"), ""));
			contactDy.set("yunzhijia", Objects.toString(this.getView().getModel().getValue("yunzhijia"), ""));
			contactDy.set("google", Objects.toString(this.getView().getModel().getValue("google"), ""));
			contactDy.set("skype", Objects.toString(this.getView().getModel().getValue("skype"), ""));
			contactDy.set("whatsapp", Objects.toString(this.getView().getModel().getValue("whatsapp"), ""));
			percontactHelper.updateOne(contactDy);
		} else {
			// No existing record: a new object is built from the heo_contact metadata and linked
			// to the person through the pre-enrollment lookup before insertion.
			contactDy = new DynamicObject(MetadataServiceHelper.getDataEntityType("heo_contact"));
			contactDy.set("person", PreEnrollServiceHelper.getPreEenrollInfo(personId));
			contactDy.set("wechat", Objects.toString(this.getView().getModel().getValue("wechat"), ""));
			contactDy.set("qq", Objects.toString(this.getView().getModel().getValue("qq"), ""));
			contactDy.set("blog", Objects.toString(this.getView().getModel().getValue("blog"), ""));
			contactDy.set("facebook", Objects.toString(this.getView().getModel().getValue("facebook"), ""));
			contactDy.set("linkin", Objects.toString(this.getView().getModel().getValue("linkin"), ""));
			contactDy.set("twitter", Objects.toString(this.getView().getModel().getValue("twitter"), ""));
			contactDy.set("yunzhijia", Objects.toString(this.getView().getModel().getValue("yunzhijia"), ""));
			contactDy.set("google", Objects.toString(this.getView().getModel().getValue("google"), ""));
			contactDy.set("skype", Objects.toString(this.getView().getModel().getValue("skype"), ""));
			contactDy.set("whatsapp", Objects.toString(this.getView().getModel().getValue("whatsapp"), ""));

			percontactHelper.saveOne(contactDy);
		}
		// The log is written after either branch; Long.valueOf throws NumberFormatException if the
		// user id string is not numeric.
		String userId = RequestContext.get().getUserId();// 当前登录人
		PreOEOPLogServiceHelper.savePerOEOLog("2", this.getView().getFormShowParameter().getFormName(), personId,
				Long.valueOf(userId));
	}

}

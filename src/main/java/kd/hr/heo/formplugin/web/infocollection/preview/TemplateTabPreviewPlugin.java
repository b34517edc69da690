/*
 * Previews an information-collection template in a tabbed form. When new data is created, it shows
 * the first tab page and embeds the login, welcome, collect and promise forms into their
 * containers, each with the template id and a preview flag. It then fills four guide labels with a
 * localized message built from the template's name and each page's title. The template id comes
 * from this form's own show parameters through InfoCollectionUtils. Clicking any of the four
 * "know" buttons hides a tip panel whose key is built from the button's suffix.
 */
package kd.hr.heo.formplugin.web.infocollection.preview;

import java.text.MessageFormat;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;
import kd.hr.heo.business.infocollection.dataservice.TemplateServiceHelper;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;

/**
 * 信息采集模板预览
 */
public class TemplateTabPreviewPlugin extends HRDynamicListBasePlugin implements TabSelectListener {

	private static final String KEY_TAB_CONFIRM = "tabconfirm";
	/**
	 * Guide-label keys filled by intiGuidTips; getPageName maps each of these four keys to a page
	 * title and gives an empty title for any other key.
	 */
	private static final String[] LABLE_TEMPLATE_NAME = new String[] {"lbltips", "lbltips1", "lbltips2", "lbltips3"};
	/**
	 * Buttons registered for clicks; click reacts to any key containing btnknow, and
	 * hiddenGuidTips turns the text after btnknow into the suffix of the tip panel to hide.
	 */
	private static final String[] BTN_KNOW = new String[] {"btnknow1", "btnknow2", "btnknow3", "btnknow"};

	@Override
	public void afterCreateNewData(EventObject e) {
		Tab tab = this.getControl("tabap");
		// Shows the first tab page before the four pages below are embedded.
		tab.activeTab("tabpageap");
		Long templateId = InfoCollectionUtils.getTempLateId(getView().getFormShowParameter());
		// Each call opens a separate form inside the named container, so the four embedded pages
		// load independently, all with the same template id.
		showTabPage("heo_colltemplate_login", templateId, "flexlogin", ShowType.InContainer);
		showTabPage("heo_admittance", templateId, "flexwelcome", ShowType.InContainer);
		showTabPage("heo_colltemplate_collect", templateId, "flexwrite", ShowType.InContainer);
		showTabPage("heo_colltemplate_promise", templateId, "flexconfirm", ShowType.InContainer);
		// The template record is read only for its name; a null result falls back to the default
		// name in intiGuidTips.
		DynamicObject dynamicObject = TemplateServiceHelper.queryOtherInfo(templateId);
		intiGuidTips(dynamicObject, LABLE_TEMPLATE_NAME);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab tab = getView().getControl("tabap");
		tab.addTabSelectListener(this);
		addClickListeners(BTN_KNOW);
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String key = tabSelectEvent.getTabKey();
		if (!HRStringUtils.equals(key, KEY_TAB_CONFIRM)) {
			return;
		}
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control)evt.getSource();
		String key = source.getKey();
		if (key == null) {
			return;
		}
		// Matches all four entries of BTN_KNOW, including the plain btnknow key.
		if (key.contains("btnknow")) {
			hiddenGuidTips(key);
		}
	}

	/**
	 * Builds the show parameters for one embedded page: the container key, the form id and the
	 * custom params templateId and isPreview=true are what the opened form receives, and the form
	 * is marked to be sent to the client.
	 */
	private void showTabPage(String formId, Long templateId, String tragetKey, ShowType showType) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.getOpenStyle().setTargetKey(tragetKey);
		showParameter.setFormId(formId);
		showParameter.setSendToClient(true);
		showParameter.setCustomParam("templateId", templateId);
		showParameter.setCustomParam("isPreview", true);
		showParameter.getOpenStyle().setShowType(showType);
		getView().showForm(showParameter);
	}

	private void intiGuidTips(DynamicObject dynamicObject, String... args) {
		if (args == null) {
			return;
		}
		String templateName = null;
		if (dynamicObject != null) {
			templateName = dynamicObject.getString("name");
		}
		// An empty or missing template name is replaced by the localized default under
		// TemplateTabPreviewPlugin_0.
		if (HRStringUtils.isEmpty(templateName)) {
			templateName = ResManager.loadKDString("登记模板", "TemplateTabPreviewPlugin_0", "hr-heo-formplugin",
				new Object[0]);
		}
		for (String key : args) {
			if (HRStringUtils.isEmpty(key)) {
				continue;
			}
			// Labels absent from this form are skipped instead of stopping the loop, so the
			// remaining labels are still filled.
			Label label = getView().getControl(key);
			if (label == null) {
				continue;
			}
			String pageName = getPageName(key);
			// {0} is the template name and {1} the page title; for lbltips1 the title is the
			// login-page text loaded under TemplateTabPreviewPlugin_3.
			String message =
				MessageFormat.format(ResManager.loadKDString("您当前预览的是{0}的{1}样例，已为您自动预置内容，您可以编辑体验，但预览状态无法进行校验和提交哦~",
					"TemplateTabPreviewPlugin_1", "hr-heo-formplugin", new Object[0]), templateName, pageName);
			label.setText(message);
		}
	}

	private String getPageName(String key) {
		String pageName = "";
		switch (key) {
			case "lbltips":
				pageName = ResManager.loadKDString("确认页", "TemplateTabPreviewPlugin_2", "hr-heo-formplugin", new Object[0]);
				break;
			case "lbltips1":
				pageName = ResManager.loadKDString("登录页", "TemplateTabPreviewPlugin_3", "hr-heo-formplugin", new Object[0]);
				break;
			case "lbltips2":
				pageName = ResManager.loadKDString("欢迎页", "TemplateTabPreviewPlugin_4", "hr-heo-formplugin", new Object[0]);
				break;
			case "lbltips3":
				pageName = ResManager.loadKDString("填写页", "TemplateTabPreviewPlugin_5", "hr-heo-formplugin", new Object[0]);
				break;
			default:
				break;
		}
		return pageName;
	}

	private void hiddenGuidTips(String key) {
		// For btnknow2 the split gives ["", "2"], so flextipsap and "2" are passed to strAppend;
		// for plain btnknow the split has no second element and flextipsap itself is hidden.
		String[] split = key.split("btnknow");
		String flexKey = "flextipsap";
		if (split.length > 1) {
			flexKey = InfoCollectionUtils.strAppend(flexKey, split[1]);
		}
		getView().setVisible(Boolean.FALSE, flexKey);
	}
}

/*
 * Form plugin that shows two contacts, e1 and e2, each with name, relation and phone, copied from
 * the form's custom parameters before binding, with the "person" param stored as the person id. Of
 * its buttons only close acts, handing the parent view back from its update panel to its display
 * panel.
 */
package kd.hr.heo.formplugin.web.file;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class ContactUrgencePlugin extends HRDynamicFormBasePlugin {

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
		// Only the close key has a case; every other key, save included, reaches default and does
		// nothing.
		switch (source.getKey()) {
		case BTN_CLOSE:
			// Hands back to the parent: show its "urgencepanelap" and hide "urgupdatepanelap".
			this.getView().getParentView().setVisible(Boolean.TRUE, new String[] { "urgencepanelap" });
			this.getView().getParentView().setVisible(Boolean.FALSE, new String[] { "urgupdatepanelap" });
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

		// Runs before binding so the copied contact values are in the model when the view is
		// bound.
		setPersonInfo();
	}

	/** 设置当前员工信息 */
	private void setPersonInfo() {
		// Parsed from the "person" custom param; it is set into the model only inside the
		// non-empty check below, which always passes when "person" was given.
		Long personId = HRJSONUtils
				.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
		Map<String, Object> socailMap = this.getView().getFormShowParameter().getCustomParams();
		if (!ObjectUtils.isEmpty(socailMap)) {
			this.getView().getModel().setValue("person", personId);
			this.getView().getModel().setValue("e1name", socailMap.get("e1name"));
			this.getView().getModel().setValue("e1relation", socailMap.get("e1relation"));
			this.getView().getModel().setValue("e1phone", socailMap.get("e1phone"));
			this.getView().getModel().setValue("e2name", socailMap.get("e2name"));
			this.getView().getModel().setValue("e2relation", socailMap.get("e2relation"));
			this.getView().getModel().setValue("e2phone", socailMap.get("e2phone"));
		}
	}

}

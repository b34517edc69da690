/*
 * Shows read-only details of why a pre-enrollment was ended. It loads the record for the person id
 * passed in, then replaces the metadata of three label controls so that their captions show the
 * termination type name, the reason name and the explanation.
 */
package kd.hr.heo.formplugin.web;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;

public class BreakUpDetailPlugin extends HRDynamicFormBasePlugin {

	private static final String TYPE = "type";
	private static final String REASON = "reason";
	private static final String OTHERREASON = "otherreason";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String personId = (String)this.getView().getFormShowParameter().getCustomParam("person");
		// The person parameter arrives as a string and must parse as a long; Long.valueOf throws
		// NumberFormatException otherwise.
		Long personIdL = Long.valueOf(personId);
		DynamicObject dynamicObject = PreEnrollServiceHelper.getPreEenrollInfo(personIdL);
		DynamicObject breakUpType = dynamicObject.getDynamicObject("breakuptype");
		DynamicObject breakUpReason = dynamicObject.getDynamicObject("breakupreason");
		String otherReason = ResManager.loadKDString("无","BreakUpDetailPlugin_0","hr-heo-formplugin",new Object[0]);
		// A blank explanation keeps the localized default text loaded just above, so the label
		// shows that default instead of a blank.
		if(!HRStringUtils.isEmpty(dynamicObject.getString("breakupexplain"))){
			otherReason = dynamicObject.getString("breakupexplain");
		}

		LabelAp lblType = new LabelAp();
		lblType.setKey(TYPE);

		// A missing type or reason gives an empty caption rather than a null name.
		String typeName = breakUpType == null? "":breakUpType.getString("name");
		lblType.setName(new LocaleString(typeName));
		// The freshly built label carries the same key, so updateControlMetadata replaces the
		// existing control with one that has the new caption.
		this.getView().updateControlMetadata(TYPE, lblType.createControl());

		LabelAp lblReason = new LabelAp();
		lblReason.setKey(REASON);

		String reasonName = breakUpReason == null ? "":breakUpReason.getString("name");
		lblReason.setName(new LocaleString(reasonName));
		this.getView().updateControlMetadata(REASON, lblReason.createControl());

		LabelAp lblOtherReason = new LabelAp();
		lblOtherReason.setKey(OTHERREASON);
		lblOtherReason.setName(new LocaleString(otherReason));
		this.getView().updateControlMetadata(OTHERREASON, lblOtherReason.createControl());

	}
}

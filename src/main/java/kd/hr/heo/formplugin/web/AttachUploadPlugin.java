/*
 * Keeps an attachment panel in step with the attachments stored for one person. After binding, the
 * stored list is loaded into the panel; each upload saves the new files as temporary attachments,
 * and each removal deletes one by its uid. All three steps take the business id from the "person"
 * custom parameter and use the same form key, so they act on the same record.
 */
package kd.hr.heo.formplugin.web;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class AttachUploadPlugin extends HRDynamicFormBasePlugin implements UploadListener{


    /**
     * Key of the panel control on this form, as distinct from ATTACH_KEY, the attachment key that
     * the stored files are filed under.
     */
    private static final String ATTACHMENTPANELAPKEY = "attachmentpanelap";

	private static final String HEO_ONBRDBILL_EDIT = "heo_onbrdbilledit";

	private static final String ATTACH_KEY = "attachmentpanel";


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		AttachmentPanel attachmentPanel = this.getView().getControl(ATTACHMENTPANELAPKEY);
		attachmentPanel.addUploadListener(this);


	}


	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String person = (String)this.getView().getFormShowParameter().getCustomParam("person");
		AttachmentPanel attachmentPanel = this.getView().getControl(ATTACHMENTPANELAPKEY);
		//表名，业务ID，附件控件标识
		List<Map<String,Object>> attachs = AttachmentServiceHelper.getAttachments(HEO_ONBRDBILL_EDIT, person, ATTACH_KEY);
		attachmentPanel.bindData(attachs);
	}


	@Override
	public void upload(UploadEvent evt) {

		UploadListener.super.upload(evt);
		String person = (String)this.getView().getFormShowParameter().getCustomParam("person");
		Object[] attachs = evt.getUrls();
        List<Map<String, Object>> list = new ArrayList<>(attachs.length);
        Map<String, Object> atts = new HashMap<>();
        for (int i = 0; i < attachs.length; i++) {
            Map<String, Object> map = (Map<String, Object>) attachs[i];
            list.add(map);
        }
        // This map key is the same string as ATTACH_KEY, the key afterBindData reads the stored
        // attachments with.
        atts.put("attachmentpanel", list);

        AttachmentServiceHelper.saveTempAttachments(HEO_ONBRDBILL_EDIT, person, "heo", atts);
	}


	@Override
	public void remove(UploadEvent evt) {
		UploadListener.super.remove(evt);
		String person = (String)this.getView().getFormShowParameter().getCustomParam("person");
		Object[] attachs = evt.getUrls();
		// The uid is taken from the first url entry of the event only.
		Map<String, Object> map = (Map<String, Object>) attachs[0];
		AttachmentServiceHelper.remove(HEO_ONBRDBILL_EDIT, person, map.get("uid"));
	}








}

/*
 * Loads, uploads and removes the attachments shown in the "attachmentpanel" control of a bill
 * form, and stores them under the form id "heo_onbrdbilledit" and the record key that pkId() works
 * out. pkId() reads the custom parameter "source": for "clkListName" it uses the model's primary
 * key, for "cardJump" it uses the "selectedRowIds" parameter, and for any other source it returns
 * null, so no handler does anything. registerListener has to run before the panel can send upload
 * and remove events to this plugin.
 */
package kd.hr.heo.formplugin.web.register;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class AttachmentPlugin extends HRDynamicFormBasePlugin implements UploadListener {
    /**
     * The same key names the panel control, is passed to the attachment service and is the map key
     * for the uploaded list.
     */
    private static final String ATTACHMENTPANELAPKEY = "attachmentpanel";
    /**
     * Attachments are read and saved under this form id, whatever form the plugin is attached to.
     */
    private static final String HEO_ONBRDBILL_EDIT = "heo_onbrdbilledit";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentPanel = getView().getControl(ATTACHMENTPANELAPKEY);
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String pkId = pkId();
        // With no record key nothing is loaded, and the panel keeps whatever it already had.
        if (pkId == null)
            return;
        AttachmentPanel attachmentPanel = getView().getControl(ATTACHMENTPANELAPKEY);
        List<Map<String, Object>> attachs = AttachmentServiceHelper.getAttachments(HEO_ONBRDBILL_EDIT, pkId, ATTACHMENTPANELAPKEY);
        attachmentPanel.bindData(attachs);
    }


    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        String pkId = pkId();
        if (pkId == null)
            return;
        Object[] attachs = evt.getUrls();
        int attachSize = attachs.length;
        List<Map<String, Object>> list = new ArrayList<>(attachSize);
        Map<String, Object> atts = new HashMap<>();
        for (int i = 0; i < attachSize; i++) {
            // The cast assumes each element of getUrls is a Map; any other type throws
            // ClassCastException.
            Map<String, Object> map = (Map<String, Object>) attachs[i];
            list.add(map);
        }
        // Two uploaded files m1 and m2 become {"attachmentpanel": [m1, m2]}.
        atts.put(ATTACHMENTPANELAPKEY, list);
        AttachmentServiceHelper.saveTempAttachments(HEO_ONBRDBILL_EDIT, pkId, "heo", atts);
    }

    @Override
    public void remove(UploadEvent evt) {
        UploadListener.super.remove(evt);
        String pkId = pkId();
        if (pkId == null)
            return;
        Object[] attachs = evt.getUrls();
        // Only the uid of the first entry in the event is passed to remove.
        Map<String, Object> map = (Map<String, Object>) attachs[0];
        AttachmentServiceHelper.remove(HEO_ONBRDBILL_EDIT, pkId, map.get("uid"));
    }

    private String pkId() {
        BillShowParameter baseShowParameter = (BillShowParameter) getView().getFormShowParameter();
        String source = (String) baseShowParameter.getCustomParam("source");
        if ("clkListName".equals(source)) {
            BillModel dataModel = (BillModel) getModel();
            // The primary key is unboxed as a long, so a key of 1001 is returned as the string
            // "1001".
            long pkId = (long) dataModel.getPKValue();
            return pkId + "";
        }
        if ("cardJump".equals(source)) {
            return (String) baseShowParameter.getCustomParam("selectedRowIds");
        }
        return null;
    }
}

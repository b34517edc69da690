/*
 * Backs an attachment panel on a form opened with the custom params id, basepage and editFlag.
 * Before binding, it sets the view to edit or view mode from editFlag; after binding, it fills the
 * panel with attachments stored for that page and id. Uploads and removals on the panel are
 * written back through AttachmentServiceHelper with the same page and id. The listener is hooked
 * in registerListener, so upload and remove only react to the panel keyed attachmentpanel.
 */
package kd.hr.heo.formplugin.web.file;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class AttachmentPlugin extends HRDynamicFormBasePlugin implements UploadListener {

    /**
     * Control key of the panel, also used as the attachment field key when reading and saving, so
     * the panel, load and save all refer to the same field.
     */
    private static final String ATTACHMENTPANELAPKEY = "attachmentpanel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentPanel = getView().getControl(ATTACHMENTPANELAPKEY);
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        AttachmentPanel attachmentPanel = getView().getControl(ATTACHMENTPANELAPKEY);
        // Reads stored attachments by the same basepage, id and panel key that upload writes, so
        // each opened record shows its own files.
        List<Map<String, Object>> attachs = AttachmentServiceHelper.getAttachments(getPage(), getId(), ATTACHMENTPANELAPKEY);
        attachmentPanel.bindData(attachs);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 设置状态
        setAttachmenStatus();
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        // 上传附件
        Object[] attachs = evt.getUrls();
        int attachSize = attachs.length;
        List<Map<String, Object>> list  = new ArrayList<>(attachSize);
        Map<String, Object> atts = new HashMap<>();
        // 收集上传的附件信息，保存到临时附件
        for(int i=0;i<attachSize;i++){
            // Each url entry arrives as a map describing one uploaded file and is kept unchanged.
            Map<String,Object> map = (Map<String, Object>) attachs[i];
            list.add(map);
        }
        // All files of one upload are saved as one list under the panel key; for example, three
        // files give attachmentpanel → [m1, m2, m3].
        atts.put(ATTACHMENTPANELAPKEY, list);
        AttachmentServiceHelper.saveTempAttachments(getPage(), getId(), "heo", atts);

    }

    @Override
    public void remove(UploadEvent evt) {
        UploadListener.super.remove(evt);
        Long id = getId();
        // 删除附件
        Object[] attachs = evt.getUrls();
        // Only the first entry's uid is removed; a null or empty array removes nothing.
        if (attachs!=null && attachs.length>0) {
            Map<String,Object> map = (Map<String, Object>) attachs[0];
            AttachmentServiceHelper.remove(getPage(), id, map.get("uid"));
        }
    }

    // 获取ID
    private Long getId(){
        // Record id taken from the custom params as a Long; it is shared by load, upload and
        // remove.
        return HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("id"));
    }

    private String getPage(){
        return (String) getView().getFormShowParameter().getCustomParam("basepage");
    }

    // 设置状态
    private void setAttachmenStatus(){
        OperationStatus operationStatus = OperationStatus.EDIT;
        Object object = getView().getFormShowParameter().getCustomParam("editFlag");
        // Edit is the default. Only an editFlag that is explicitly false switches to view, and a
        // missing flag keeps edit.
        if(object!= null && !(Boolean) object){
            operationStatus = OperationStatus.VIEW;
        }
        getView().setStatus(operationStatus);
    }

}

/*
 * Shows and edits the attachment panel of an info-collection record stored under the form
 * "heo_infocollection"; the record id comes from the "id" custom parameter. Before binding, it
 * hides the edit and cancel buttons, picks EDIT or VIEW from the pre-enroll operation and passes
 * each stored attachment uid to the education, bank and career image removal helpers. After
 * binding, it loads the attachments into the panel. Uploads are saved as temporary attachments,
 * and removals delete the attachment plus its image records in the bank card, education and
 * demission helpers. Both then recompute the input-image flex from whether any attachment remains.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;
import kd.hr.hpbs.business.infocollection.InfoCollBankCardHelper;
import kd.hr.hpbs.business.infocollection.InfoCollDemissionCertificateHelper;
import kd.hr.hpbs.business.infocollection.InfoCollEducationHelper;

/**
 *
 * 描述: 信息采集表单附件的动态viwe表单
 */
public class InfoCollAttachmentViewPlugin extends HRDynamicFormBasePlugin implements UploadListener {

    private static final String ATTACHMENTPANELAPKEY = "attachmentpanel";

    /**
     * Input-image flags read from the page cache at initialize and passed to every flex change.
     */
    private Map<String, Boolean> isHaddenInput = new HashMap<>();

    private static final String PAGE_NAME = "heo_infocollection";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentPanel = this.getView().getControl(ATTACHMENTPANELAPKEY);
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        IPageCache pageCache = InfoCollectionUtils.getPageCache(this.getView());
        isHaddenInput = InfoCollectionUtils.getMustInputCache(pageCache, "isHaddenInput");

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        getView().setVisible(Boolean.FALSE, "billinfo_edit", "collattachment_cancel");
        // 设置视图状态
        setViewStatus();
        Long id = getId();
        String name = PAGE_NAME;
        List<Map<String, Object>> attachs = AttachmentServiceHelper
            .getAttachments(name, id, ATTACHMENTPANELAPKEY);
        // The removal helpers run for every attachment on each bind, before afterBindData loads
        // the list into the panel.
        for (Map<String, Object> attach : attachs) {
            String uid = (String) attach.get("uid");
            InfoCollectionUtils.removeEducationImageByUid(getId(), PAGE_NAME, uid);
            InfoCollectionUtils.removeBankImageByUid(getId(), PAGE_NAME, uid);
            InfoCollectionUtils.removeCarrerImageByUid(getId(), PAGE_NAME, uid);
        }

    }

    private void attachmentChanege() {
        Long personId = getId();
        List<Map<String, Object>> attachs =
            AttachmentServiceHelper.getAttachments("heo_infocollection", personId, "attachmentpanel");
        // flag is true only for a non-null, non-empty list, and its negation is passed on.
        // Removing the last attachment therefore switches the flex with true, and any remaining
        // attachment switches it with false.
        boolean flag = attachs == null || attachs.isEmpty() ? false : true;
        InfoCollectionUtils.modifyInputImageFlex(!flag, getView().getParentView(), getView(), isHaddenInput);
        getView().updateView();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        formShowParameter.getStatus();
        Long id = getId();

        AttachmentPanel attachmentPanel = this.getView().getControl(ATTACHMENTPANELAPKEY);
        // 取出附件
        List<Map<String, Object>> attachs =
            AttachmentServiceHelper.getAttachments(PAGE_NAME, id, ATTACHMENTPANELAPKEY);
        attachmentPanel.bindData(attachs);
    }

    /**
     * 上传文件
     */
    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);

        Long id = getId();
        Object[] attachs = evt.getUrls();
        // Each uploaded entry is cast to a map, so a value of another type throws
        // ClassCastException before anything is saved. The list is stored under the panel key; for
        // example, two files give {"attachmentpanel": [map1, map2]}.
        List<Map<String, Object>> list = new ArrayList<>(attachs.length);
        Map<String, Object> atts = new HashMap<>();
        for (int i = 0; i < attachs.length; i++) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) attachs[i];
            list.add(map);
        }
        atts.put(ATTACHMENTPANELAPKEY, list);
        // 员工附件信息
        AttachmentServiceHelper.saveTempAttachments(PAGE_NAME, id, "heo", atts);
        attachmentChanege();
    }

    @Override
    public void remove(UploadEvent evt) {
        UploadListener.super.remove(evt);

        Long id = getId();
        Object[] attachs = evt.getUrls();
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) attachs[0];
        // 删除员工附件信息
        AttachmentServiceHelper.remove(PAGE_NAME, id, map.get("uid"));
        InfoCollBankCardHelper.removeImageRecore(id, PAGE_NAME, (String) map.get("uid"));
        InfoCollEducationHelper.removeImageRecore(id, PAGE_NAME, (String) map.get("uid"));
        InfoCollDemissionCertificateHelper.removeImageRecore(id, PAGE_NAME, (String) map.get("uid"));
        attachmentChanege();
    }

    // 获取元素id
    private Long getId() {
        Long id = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("id"));
        // A missing "id" parameter falls back to 0, so queries and saves then run against id 0
        // instead of failing.
        if (id == null) {
            return 0L;
        }
        return id;
    }

    private void setViewStatus() {
        Long persionId = getId(); // 人员 Id
        DynamicObject onbrdObject = PreEnrollServiceHelper.getPreEenrollInfo(persionId);
        OperationStatus operationStatus = OperationStatus.EDIT;

        if (onbrdObject != null) {
            String operation = onbrdObject.getString("operation");
            // Operation "3" makes the form read-only; with no pre-enroll record, or with any other
            // operation, the form stays in EDIT.
            if ("3".equals(operation)) {
                operationStatus = OperationStatus.VIEW;
            }
        }
        this.getView().setStatus(operationStatus);

    }

}

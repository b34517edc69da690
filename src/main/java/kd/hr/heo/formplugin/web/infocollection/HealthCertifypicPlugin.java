/*
 * Uploads to the image control "healthcertifypic" are shown at once and stored on the
 * "htd_intshpbill" record whose id comes from the "id" custom parameter. The upload's callback key
 * names the field that receives the raw URL. The write runs in a required transaction; when
 * anything throws, the transaction is marked for rollback and the user sees an error notification.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRJSONUtils;

/**
 *
 * 描述: 上传健康证图片
 */
public class HealthCertifypicPlugin extends AbstractFormPlugin implements UploadListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Image backImageAp = getControl("healthcertifypic");
        backImageAp.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded URL is used: the control gets the full URL for display, while
        // the record stores the URL as uploaded.
        Object url = urls[0];
        if (url != null) {
            Image headImg = getControl("healthcertifypic");
            String imageFullUrl = HRImageUrlUtil.getImageFullUrl(url.toString());
            headImg.setUrl(imageFullUrl);
            savePersonHeadImg(url.toString(), evt.getCallbackKey());
        }
    }

    private void savePersonHeadImg(String imgUrl, String param) {
        TXHandle txHandle = TX.required();
        try {
            Long personId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("id"));
            // 更新图片字段
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("htd_intshpbill");
            QFilter filter = new QFilter("id", "=", personId);
            QFilter[] filters = {filter};
            // The callback key is used directly as the property name, so it is expected to be one
            // of the five columns loaded here; when no record matches the id, nothing is written.
            DynamicObject dyObj = serviceHelper.queryOne("id,passportvisa,passportfirst,passportendor,healthcertifypic", filters);
            if (dyObj != null) {
                dyObj.set(param, imgUrl);
                serviceHelper.updateOne(dyObj);
            }
        } catch (Exception e) {
            txHandle.markRollback();
            this.getView().showErrorNotification(ResManager.loadKDString("上传头像失败，请联系管理人员！", "HealthCertifypicPlugin_0", "hr-heo-formplugin", new Object[0]));
            return;
        } finally {
            // The handle is closed on success and also on the failure path, after markRollback and
            // the early return.
            txHandle.close();
        }
    }
}

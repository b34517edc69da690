/*
 * Shows the success page for a collected record. It loads the pre-enrollment record for the form's
 * "id" parameter and puts its barcode into both QR code controls. It also embeds
 * heo_trackingpersoncard read-only in the "flexcontent" container. Clicking "looklabel" opens
 * heo_infocollection in a new window for the same id.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.QRCode;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;

public class InfoSucWindowsPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        /**
         * 显示二维码
         */
        Long personId = this.getId();
        DynamicObject info = PreEnrollServiceHelper.getPreEenrollInfo(personId);
        QRCode qrCode = (QRCode) (Object) this.getView().getControl("qrcode");
        // Both QR code controls show the same barcode value.
        qrCode.setUrl(info.getString("barcode"));

        QRCode qrCodeAp = (QRCode) (Object) this.getView().getControl("qrcodeap");
        qrCodeAp.setUrl(info.getString("barcode"));

        /**
         * 显示信息采集卡片
         */
        FormShowParameter showParameter = new FormShowParameter();
        // InContainer with target "flexcontent" renders the card inside this page rather than in a
        // separate window.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flexcontent");
        showParameter.setFormId("heo_trackingpersoncard");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParam("id", personId);
        this.getView().showForm(showParameter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"looklabel"});
    }

    /**
     * 按钮监听
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        Control sControl = (Control) evt.getSource();
        Long personId = this.getId();
        switch (sControl.getKey()) {
            case "looklabel":
                this.lookRecord(personId);
        }

    }

    /**
     * label点击后的效果
     * @param personId
     */
    private void lookRecord(Long personId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        showParameter.setFormId("heo_infocollection");
        showParameter.setCustomParam("id", personId);
        // The callback action id is the form id "heo_infocollection".
        showParameter.setCloseCallBack(new CloseCallBack(this, "heo_infocollection"));
        this.getView().showForm(showParameter);
    }

    private Long getId() {
        return HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
    }


}

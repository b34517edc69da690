/*
 * Tracks a change of mobile number on a pre-enrollment record and acts on it after saving. Before
 * every operation, recordOldMobile loads the stored record through PreEnrollServiceHelper. If the
 * stored mobile differs from the one in the model, it puts the stored number into the page cache
 * as JSON under "oldmobile". After a successful "save", changeMobile reads that entry back, calls
 * PortalUserServiceHelper.updateEnable for the old number, sends a message for the record id and
 * clears the entry. A failed save only clears it. Separately, editing the mobile field checks its
 * format.
 */
package kd.hr.heo.formplugin.web.register;

import java.io.IOException;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.infocollection.PortalUserServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.formplugin.web.infocollection.SendMessage;

/**
 * @Description 校验并处理手机号码变更
 */
public class ChangeMobilePlugin extends HRDynamicFormBasePlugin {
    private static final Log logger = LogFactory.getLog(ChangeMobilePlugin.class);



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // This runs for every operation key, but only "save" reads or clears the cache entry in
        // afterDoOperation.
        recordOldMobile();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "mobile":
                String phoneNumber = (String) this.getModel().getValue("mobile");
                // A null or empty number skips the check, and surrounding spaces are trimmed
                // before validation.
                if (!HRStringUtils.isEmpty(phoneNumber) && !StringUtils.isPhoneNumberValid(phoneNumber.trim())) {
                    // When the plugin runs inside "heo_billbaseinfo_edit", the error is shown on
                    // the parent view and not on this one.
                    IFormView formView = isNotTopView() ? (IFormView) this.getView().getParentView() : this.getView();
                    formView.showErrorNotification(ResManager.loadKDString("手机号码格式有误，请重新填写", "ChangeMobilePlugin_0", "hr-heo-formplugin", new Object[0]));
                    if (isNotTopView()) {
                        // The notification was queued on another view, so that view's actions are
                        // sent out through this one.
                        this.getView().sendFormAction(formView);
                    }
                }
                return;
            default:
                break;
        }
    }

    private boolean isNotTopView() {
        String viewName = "heo_billbaseinfo_edit";
        return viewName.equals(this.getView().getFormShowParameter().getFormId());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs.getOperateKey().equals("save")) {
            // A null operation result counts as failure.
            if (afterDoOperationEventArgs.getOperationResult() != null
                    && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                changeMobile();
            } else {
                // Dropping the entry stops a stale old number from being acted on at a later
                // successful save.
                getPageCache().remove("oldmobile");
            }
        }
    }

    public void recordOldMobile() {
        try {


            long id = 0L;
            DynamicObject dy;
            // The model's id is used when set. Otherwise the show parameter's pkId is parsed, and
            // a NumberFormatException from that is not caught, since only IOException is handled.
            if (this.getModel().getValue("id") != null) {
                id = (Long) this.getModel().getValue("id");
            } else {
                BillShowParameter param = (BillShowParameter) getView().getFormShowParameter();
                id = Long.parseLong(param.getPkId().toString());
            }
            dy = PreEnrollServiceHelper.getPreEenrollInfo(id);
            // If the stored value is "A" and the model holds "B", the cache gets the JSON form of
            // "A". If the two match, nothing is cached and changeMobile returns early.
            if (dy != null && !dy.getString("mobile").equals((String) this.getModel().getValue("mobile"))) {
                getPageCache().put("oldmobile", HRJSONUtils.toString(dy.getString("mobile")));
            }
        } catch (IOException e) {
            logger.error(e);
        }

    }

    /**
     * Runs after a successful "save". With no cached old mobile it does nothing. Otherwise
     * updateEnable is called for the portal user under the old number, and a short message is
     * sent for this record's id.
     */
    private void changeMobile() {
        try {
            if (getPageCache().get("oldmobile") == null) {
                return;
            }
            // Decodes the JSON written by recordOldMobile back into a plain string.
            String oldMobile = HRJSONUtils.cast(getPageCache().get("oldmobile"), String.class);
            String[] oldMobiles = {oldMobile};
            PortalUserServiceHelper.updateEnable(oldMobiles);
            Object[] ids = {this.getModel().getValue("id")};
            SendMessage.sendShortMassageByStatus(ids);
            // If an IOException is thrown before this line, the entry is not removed and stays in
            // the cache.
            getPageCache().remove("oldmobile");
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
    }


}

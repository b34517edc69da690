/*
 * Handles a mobile-number change on a file form. Before any operation, the number stored for the
 * person in the "person" custom parameter is cached under "oldmobile" when it differs from the
 * form's "mobile" field. After the "donothing" operation, a cached number has its portal accounts
 * disabled and the person's SMS is sent again. The page cache is the only state passed between the
 * two steps, and an empty or invalid mobile entry only shows an error on the parent view.
 */
package kd.hr.heo.formplugin.web.file;

import java.io.IOException;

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
import kd.hr.heo.formplugin.web.register.ChangeMobilePlugin;

/**
 * 档案中修改手机号的插件
 */
public class FileChangeMobilePlugin extends HRDynamicFormBasePlugin {
    private static final Log logger = LogFactory.getLog(ChangeMobilePlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 获得原来的手机号，以便保存后禁用原手机号
        recordOldMobile();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        //执行donothing操作后处理手机号变更
        if (afterDoOperationEventArgs.getOperateKey().equals("donothing")) {
            changeMobile();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Validation only shows a notification: the value is kept and no operation is cancelled.
        // The notification is raised on the parent view, so sendFormAction pushes it into this
        // response.
        if ("mobile".equals(key)) {
            String phoneNumber = (String) this.getModel().getValue("mobile");
            //判断手机号不为空且格式正确，否则弹出提示信息
            if (HRStringUtils.isEmpty(phoneNumber) || !StringUtils.isPhoneNumberValid(phoneNumber.trim())) {
                IFormView formView = this.getView().getParentView();
                formView.showErrorNotification(ResManager.loadKDString("手机号码格式有误，请重新填写", "FileChangeMobilePlugin_0", "hr-heo-formplugin", new Object[0]));
                this.getView().sendFormAction(formView);
            }
        }
    }

    public void recordOldMobile() {
        try {
            Long personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
            //数据库中的手机号与当前填写的不一致时，缓存原手机号
            DynamicObject dy = PreEnrollServiceHelper.getPreEenrollInfo(personId);
            // The old number is cached only when the stored mobile differs from the "mobile"
            // field. A missing record or a null stored mobile caches nothing.
            if (dy != null && dy.getString("mobile") != null
                    && !dy.getString("mobile").equals((String) this.getModel().getValue("mobile"))) {
                // The old number is stored as JSON text, which changeMobile decodes with
                // HRJSONUtils.cast. When the numbers match, nothing is written, and any earlier
                // entry under "oldmobile" stays.
                this.getPageCache().put("oldmobile", HRJSONUtils.toString(dy.getString("mobile")));
            }
        } catch (IOException e) {
            logger.error(e);
        }
    }

    /**
     * Does nothing unless an old number was cached. Decoding failures are only logged, so neither
     * the account update nor the SMS happens then.
     */
    private void changeMobile() {
        //禁用原手机号的门户账号，并重新发送短信
        try {
            if (this.getPageCache().get("oldmobile") == null) return;
            // 获取原手机号
            String oldMobile = (String) HRJSONUtils.cast(this.getPageCache().get("oldmobile"), String.class);
            String[] oldMobiles = {oldMobile};
            //根据手机号禁用门户账号
            PortalUserServiceHelper.updateEnable(oldMobiles);
            // 变更后的手机号需要重新发送短信
            Long personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
            // The SMS call receives an array holding just this one person id.
            Object[] ids = {personId};
            SendMessage.sendShortMassageByStatus(ids);
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
    }
}

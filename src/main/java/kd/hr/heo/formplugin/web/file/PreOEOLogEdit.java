/*
 * Records a pre-onboarding operation log after a successful save or donothing operation on this
 * form. afterDoOperation asks canSaveLogs whether to log, then takes the person id from the parent
 * view's parameters and the current user's id, and passes both with this form's name to
 * PreOEOPLogServiceHelper.
 */
package kd.hr.heo.formplugin.web.file;

import kd.bos.context.RequestContext;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.register.dataservice.PreOEOPLogServiceHelper;

/**
 * description：操作成功后记录预入职操作日志
 */
public class PreOEOLogEdit extends HRDynamicFormBasePlugin {

    private static final Log logger = LogFactory.getLog(PreOEOLogEdit.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Nothing is logged for other operation keys or for failed results.
        if (this.canSaveLogs(afterDoOperationEventArgs)) {
            String name = this.getView().getFormShowParameter().getFormName();
            Long personId;
            // The parent's person parameter wins, and enrollid is read only when person is absent.
            if (this.getView().getParentView().getFormShowParameter().getCustomParam("person") != null) {
                personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getParentView().getFormShowParameter().getCustomParam("person"));
            } else {
                personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getParentView().getFormShowParameter().getCustomParam("enrollid"));
            }
            // -1 is kept as the user id when the context id is missing or not numeric; a non-digit
            // string makes Long.valueOf throw, the warning is logged, and the log is still written
            // with -1.
            Long id = -1L;
            try {
                String userId = RequestContext.get().getUserId();
                id = Long.valueOf(userId);
            } catch (Exception e) {
                logger.warn("get userId error,use default userId");
            }
            PreOEOPLogServiceHelper.savePerOEOLog("2", name, personId, id);
        }
    }

    //判断是否允许记录日志
    private boolean canSaveLogs(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String opKey = afterDoOperationEventArgs.getOperateKey();
        boolean flag = ("donothing".equals(opKey) || "save".equals(opKey));
        // Both the key check and isSuccess must hold, so a successful delete, for example, returns
        // false.
        return flag && afterDoOperationEventArgs.getOperationResult().isSuccess();
    }
}

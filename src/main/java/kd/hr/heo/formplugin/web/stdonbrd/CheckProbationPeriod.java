/*
 * Routes a form operation through a probation-period check and, if the user confirms the resulting
 * prompt, runs the operation from the confirmation callback.
 */
package kd.hr.heo.formplugin.web.stdonbrd;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.heo.common.util.ProbationUtil;

/**
 * @Description 校验试用期
 */
public class CheckProbationPeriod extends AbstractFormPlugin {
    /**
     * Serves as both the callback id given to the listener and the case matched in
     * confirmCallBack.
     */
    private static final String PROBATIONPERIOD = "probationperiod";
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(PROBATIONPERIOD, this);
        // The page cache is handed over with the listener; this plugin never writes "operatekey",
        // so the value read on confirmation comes from that shared cache.
        ProbationUtil.checkProbationPeriod(args, model, view,confirmCallBacks,getPageCache());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case PROBATIONPERIOD:
                // Any answer other than Yes leaves the operation unrun.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    IFormView view = this.getView();
                    String operatekey = this.getPageCache().get("operatekey");
                    ProbationUtil.excuteOp(view, operatekey);
                }
                break;
            default:
                break;
        }
    }
}

/*
 * Starts onboarding for one record by saving a footprint record and setting the pre-enrolment
 * status, both with code "1060", in one transaction, then tells the user.
 */
package kd.hr.heo.formplugin.web.processing;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.heo.business.basedata.FootPrintRecodeServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;

public class ButtonOnBrdProcessing {
    private static final Log logger = LogFactory.getLog(ButtonOnBrdProcessing.class);

    public void click(Object object, IFormView iFormView){
        // On any exception both writes roll back and the error is only logged; the success message
        // is skipped and no error is shown to the user.
        TXHandle txHandle = TX.required();
        try{

            Object[] objects = new Object[]{object};
            FootPrintRecodeServiceHelper.saveBPRecord(objects,"1060","1");
            //改变入职登记状态
            PreEnrollServiceHelper.updatePreEnrollStatus(object,"1060");
            iFormView.showSuccessNotification(ResManager.loadKDString("发起入职办理！", "ButtonOnBrdProcessing_0", "hr-heo-formplugin", new Object[0]));
        }catch(Exception e){
            logger.error(e);
            txHandle.markRollback();
        }finally {
            txHandle.close();
        }
    }
}

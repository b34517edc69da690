/*
 * Deletes the selected onboarding records and every related record set tied to them in one
 * transaction, then reports the outcome on the parent view. showDeleteNotarizePage rebuilds the
 * incoming object as a map from id strings to IsNotEnum flags, and deleteNofit keeps the ids
 * flagged IS. deleAllInfo runs the deletions and turns any failure inside its body into an
 * unsuccessful OperationResult rather than throwing. The parent list is refreshed before a success
 * or error notification is chosen from that result. Only IOException from the JSON conversion is
 * caught there; it is logged and no notification is shown.
 */
package kd.hr.heo.formplugin.web.stdonbrd.showPage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.heo.business.basedata.InternShipBillHelper;
import kd.hr.heo.business.basedata.LabDispchBillHelper;
import kd.hr.heo.business.dbquery.QueryContactData;
import kd.hr.heo.business.dbquery.QueryEducationData;
import kd.hr.heo.business.dbquery.QueryPercreData;
import kd.hr.heo.business.dbquery.QueryPerregionData;
import kd.hr.heo.business.dbquery.QueryPersonData;
import kd.hr.heo.business.dbquery.QueryTutorData;
import kd.hr.heo.business.file.dataservice.BankInfoServiceHelper;
import kd.hr.heo.business.file.dataservice.CareerExperienceServiceHelper;
import kd.hr.heo.business.file.dataservice.LaborContractServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.common.checkenum.IsNotEnum;

public class DeleteOnbrdShowPage {
    private static final Log logger = LogFactory.getLog(DeleteOnbrdShowPage.class);

    public void showDeleteNotarizePage(Object object, IFormView iView) {
        try {
            // The argument is serialised to JSON and parsed back so HRJSONUtils.cast can rebuild
            // it as a typed map of String keys to IsNotEnum values; the keys must later parse as
            // longs.
            HashMap<String, IsNotEnum> isDelete = HRJSONUtils.cast(HRJSONUtils.toString(object), HashMap.class, String.class, IsNotEnum.class);
            Long[] objects = deleteNofit(isDelete);
            OperationResult result = deleAllInfo(objects);
            // Refresh runs before the result is checked, so the parent list reloads whether the
            // deletion succeeded or was rolled back.
            iView.getParentView().invokeOperation("refresh");
            if (result.isSuccess()){
                iView.getParentView().showSuccessNotification(ResManager.loadKDString("删除成功！", "DeleteOnbrdShowPage_0",
                        "hr-heo-formplugin"));
            }else {
                // The error text is the fixed prefix followed by the exception message that
                // deleAllInfo stored in the result.
                iView.getParentView().showErrorNotification(ResManager.loadKDString("删除失败，失败原因：",
                        "DeleteOnbrdShowPage_1", "hr-heo-formplugin")+result.getMessage());
            }
            // Sends the parent view's queued refresh and notification to the client along with
            // this view's response.
            iView.sendFormAction(iView.getParentView());
        } catch (IOException e) {
            logger.error(e);
        }
    }

    /**
     * Keeps only entries whose flag code equals IS's code; for example {"101": IS, "102": any
     * other flag} yields [101], and an empty map yields an empty array. A key that is not a
     * decimal long raises NumberFormatException, which the caller does not catch.
     */
    public Long[] deleteNofit(HashMap<String, IsNotEnum> isDelete) {
        List<Long> list = new ArrayList<>();
        for (Map.Entry<String, IsNotEnum> entry : isDelete.entrySet()) {
            if (entry.getValue().getCode() == IsNotEnum.IS.getCode()) {
                list.add(Long.valueOf(entry.getKey()));
            }
        }
        // Copies the list into a Long[] element by element, so the array length equals the number
        // of selected ids.
        Object[] objects = list.toArray();
        Long[] ids = new Long[objects.length];
        for (int i = 0; i < objects.length; i++) {
            ids[i] = (Long) objects[i];
        }
        return ids;
    }

    /**
     * 删除
     */
    public OperationResult deleAllInfo(Long[] pkIds) {
        OperationResult result = new OperationResult();
        // Every helper call below joins this one transaction; if any call throws, markRollback
        // undoes the deletes already done, and close in the finally block ends the handle on both
        // paths.
        TXHandle txHandle = TX.required();
        try {
            PreEnrollServiceHelper.deletePreOnbrdAll(pkIds);
            QueryPersonData.deletePerson(pkIds);
            QueryPerregionData.deletePerregion(pkIds);
            QueryContactData.deletePerContactInfo(pkIds);
            QueryPercreData.deletePercre(pkIds);
            QueryEducationData.deleteData(pkIds);
            CareerExperienceServiceHelper.deleteData(pkIds);
            BankInfoServiceHelper.deleteData(pkIds);
            QueryTutorData.deleteTutor(pkIds);
            InternShipBillHelper.deleteIntShp(pkIds);
            LabDispchBillHelper.deleteLabDispch(pkIds);
            // The contract helper takes a List, so the ids are copied into one sized to the array.
            List<Long> onbrdPersonIds = new ArrayList<>(pkIds.length);
            Collections.addAll(onbrdPersonIds, pkIds);
            LaborContractServiceHelper.discardContractBill(onbrdPersonIds);
            result.setSuccess(true);
        } catch (Exception e) {
            // The failure result carries the exception message, which showDeleteNotarizePage
            // appends to its error notification.
            txHandle.markRollback();
            logger.error(e);
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        } finally {
            txHandle.close();
        }
        return result;
    }
}

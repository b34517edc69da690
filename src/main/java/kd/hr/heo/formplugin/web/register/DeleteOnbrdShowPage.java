/*
 * Deletes onboarding records picked on an intermediate confirm page and reports the result on the
 * main view. showDeleteNotarizePage turns the page's return value into a map from id string to
 * IsNotEnum. deleteNofit keeps the ids whose code is 1, and deleAllInfo then deletes the
 * registration bill and related person file data and discards labor contract bills for those ids.
 * All of this runs in one transaction. Afterwards the parent view is refreshed and shown a success
 * notification, or an error notification that includes the failure message.
 */
package kd.hr.heo.formplugin.web.register;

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

/**
 * @Description 中间界面实现类
 */
public class DeleteOnbrdShowPage {
    private static final Log logger = LogFactory.getLog(DeleteOnbrdShowPage.class);

    /*
     *功能描述
     *@Description 执行删除
     *@param object 中间界面的值
     *@param iView 主界面view
     */
    public void showDeleteNotarizePage(Object object, IFormView iView){
        try{
            // The value is written to JSON and read back to get a typed map. If that throws an
            // IOException, the error is logged and nothing is deleted or shown.
            HashMap<String, IsNotEnum> isDelete = HRJSONUtils.cast(HRJSONUtils.toString(object), HashMap.class, String.class, IsNotEnum.class);
            //存放截获的选中行的pkId
            Long[] objects = deleteNofit(isDelete);
            // This is called even when no id was kept, in which case the array is empty.
            OperationResult result = deleAllInfo(objects);
            // The refresh comes before the result check, so the list reloads on failure as well.
            iView.getParentView().invokeOperation("refresh");
            if(result.isSuccess()){
                iView.getParentView().showSuccessNotification(ResManager.loadKDString("删除成功！", "DeleteOnbrdShowPage_0", "hr-heo-formplugin", new Object[0]));
            }else{
                iView.getParentView().showErrorNotification(ResManager.loadKDString("删除失败，失败原因：", "DeleteOnbrdShowPage_1", "hr-heo-formplugin", new Object[0]) + result.getMessage());
            }
            // Sends the notification and refresh queued on the parent view to the client.
            iView.sendFormAction(iView.getParentView());
        } catch (IOException e) {
            logger.error(e);
        }
    }

    /*
     *功能描述
     *@Description 看看哪些需要删除
     *@param isDelete
     *@return
     */
    public Long[] deleteNofit(HashMap<String, IsNotEnum> isDelete){
        List<Long> list = new ArrayList<>();
        for(Map.Entry<String,IsNotEnum> entry:isDelete.entrySet()){
            // {"101": code 1, "102": code 0} gives [101]. The order follows HashMap iteration, not
            // the order of selection.
            if(entry.getValue().getCode() == 1){
                // A key that is not numeric throws NumberFormatException, which the IOException
                // handler in the caller does not catch.
                list.add(Long.valueOf(entry.getKey()));
            }
        }
        Object[] objects = list.toArray();
        Long[] ids = new Long[objects.length];
        for (int i = 0;i < objects.length;i++){
            ids[i] = (Long)objects[i];
        }
        return ids;
    }

    /*
     *功能描述
     *@Description 核心删除方法
     *@param pkIds
     *@return
     */
    public OperationResult deleAllInfo(Long[] pkIds) {
        OperationResult result = new OperationResult();
        // All the deletions below run under this transaction handle, so they commit or roll back
        // together.
        TXHandle txHandle = TX.required();
        try {
            //登记表删除
            PreEnrollServiceHelper.deletePreOnbrdAll(pkIds);
            //档案
            QueryPersonData.deletePerson(pkIds);
            QueryPerregionData.deletePerregion(pkIds);
            QueryContactData.deletePerContactInfo(pkIds);
            QueryPercreData.deletePercre(pkIds);
            QueryEducationData.deleteData(pkIds);
            CareerExperienceServiceHelper.deleteData(pkIds);
            BankInfoServiceHelper.deleteData(pkIds);
            QueryContactData.deletePerContactInfo(pkIds);
            QueryTutorData.deleteTutor(pkIds);
            //合同单
            List<Long> onbrdPersonIds = new ArrayList<>(pkIds.length);
            Collections.addAll(onbrdPersonIds, pkIds);
            LaborContractServiceHelper.discardContractBill(onbrdPersonIds);

            // Success is set only after every call above has returned without an exception.
            result.setSuccess(true);
        }catch (Exception e){
            // Any exception marks the transaction for rollback and returns its message in the
            // result.
            txHandle.markRollback();
            logger.error(e);
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        }finally {
            // This also runs after the return in the catch block, so the handle is closed on both
            // paths.
            txHandle.close();
        }
        return result;
    }
}

/*
 * Withdraws the submission of every bill in the incoming map, one bill at a time, and reports the
 * merged outcome. Unlike selection by flag, unSubmitNofit takes every key regardless of its
 * IsNotEnum value. unSubmitAllInfoTemp runs the "unsubmit" operation on heo_stdonbrdbill directly
 * through OperationServiceHelper and merges each result. showUnSubmitNotarizePage then shows a
 * success notification only when the success count equals the map size, shows the merged result
 * otherwise, and refreshes the parent. Only IOException is caught, and it is only logged.
 */
package kd.hr.heo.formplugin.web.stdonbrd.showPage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.heo.common.checkenum.IsNotEnum;

public class UnSubmitOnbrdShowPage {
    private static final Log logger = LogFactory.getLog(UnSubmitOnbrdShowPage.class);
    
    public void showUnSubmitNotarizePage(Object object, IFormView iView){
        try {
        	HashMap<String, IsNotEnum> isUnSubmit = HRJSONUtils.cast(HRJSONUtils.toString(object), HashMap.class, String.class, IsNotEnum.class);
        	List<Long> objects = unSubmitNofit(isUnSubmit);
        	OperationResult result = unSubmitAllInfoTemp(objects,iView);
            // For example, with 3 keys of which 2 are withdrawn, successSize is 2 and billCount is
            // 3, so the detailed merged result is shown instead of the success notification.
            int successSize = result.getSuccessPkIds().size();
            int billCount = isUnSubmit.size();
            result.setBillCount(billCount);
            if (successSize==billCount) {
                iView.getParentView().showSuccessNotification(ResManager.loadKDString("撤销成功！"
                        , "UnSubmitOnbrdShowPage_0", "hr-heo-formplugin"));
            } else {
                iView.getParentView().showOperationResult(result);
            }
            // Refresh follows the notification on both branches, so the list shows the new states
            // either way.
            iView.getParentView().invokeOperation("refresh");
            iView.sendFormAction(iView.getParentView());
        } catch (IOException e) {
            logger.error(e);
        }
    }
    
    /**
     * 取出全部所选单据的主键
     */
    public List<Long> unSubmitNofit(HashMap<String, IsNotEnum> isUnSubmit) {
        // No flag filter applies here, so the list length always equals the map size used as
        // billCount.
        List<Long> list = new ArrayList<>(isUnSubmit.size());
        for (Map.Entry<String, IsNotEnum> entry : isUnSubmit.entrySet()) {
            list.add(Long.valueOf(entry.getKey()));
        }
		return list;
	}

    /**
     * 逐张单据执行撤销操作，并合并各单据的操作结果
     */
    private OperationResult unSubmitAllInfoTemp(List<Long> pkIds, IFormView iView) throws IOException {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        for (Long id : pkIds) {
            List<Long> ids = new ArrayList<>();
            ids.add(id);
            OperateOption option = OperateOption.create();
            option.setVariableValue("opsource", "opresource_list");
            option.setVariableValue("opresource_pkids", HRJSONUtils.toString(ids));
            // The id is passed both as the primary key array and as a JSON list in the option
            // variables; the operation runs against the entity rather than through the parent
            // view.
            OperationResult opResult = OperationServiceHelper.executeOperate("unsubmit",
                    "heo_stdonbrdbill", new Object[] {id}, option);
            // Each per-bill result is folded into one, and its success id list is what
            // showUnSubmitNotarizePage compares with the bill count.
            result.mergeOperateResult(opResult);
        }
        return result;
    }
}

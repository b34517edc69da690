/*
 * Submits the selected onboarding bills one at a time through the parent view's "submitlist"
 * operation and records which ones failed. showSubmitNotarizePage rebuilds the incoming object as
 * a map of id strings to IsNotEnum flags, and submitNofit keeps the ids flagged IS.
 * submitAllInfoTemp runs the per-bill calls and appends each failed id to the result message.
 * After the loop the parent view is updated; on any exception it is updated as well and an error
 * notification with the exception message is shown.
 */
package kd.hr.heo.formplugin.web.stdonbrd.showPage;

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
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.heo.common.checkenum.IsNotEnum;

public class SubmitOnbrdShowPage {
    private static final Log logger = LogFactory.getLog(SubmitOnbrdShowPage.class);
    
    public void showSubmitNotarizePage(Object object, IFormView iView){
        try {
        	// The JSON round trip rebuilds the argument as a typed map of String keys to IsNotEnum
        	// values.
        	HashMap<String, IsNotEnum> isSubmit = HRJSONUtils.cast(HRJSONUtils.toString(object), HashMap.class, String.class, IsNotEnum.class);
        	List<Long> objects = submitNofit(isSubmit);
        	OperationResult result = submitAllInfoTemp(objects,iView);
        	// The result is marked not to show its message and is not passed on, so the failed-id
        	// list is not displayed from here.
        	result.setShowMessage(false);
        	iView.getParentView().updateView();
            iView.sendFormAction(iView.getParentView());
        } catch (Exception e) {
            logger.error(e);
            iView.getParentView().updateView();
            iView.getParentView().showErrorNotification(ResManager.loadKDString(
                    "提交失败！失败原因：", "SubmitOnbrdShowPage_1",
                    "hr-heo-formplugin") + e.getMessage());
            iView.sendFormAction(iView.getParentView());
        }
    }
    
    /**
     * Keeps keys flagged IS; {"5": IS, "6": any other flag} gives [5], and an empty map gives an
     * empty list, so the parent is only updated.
     */
    public List<Long> submitNofit(HashMap<String, IsNotEnum> isSubmit) {
        List<Long> list = new ArrayList<>();
        for (Map.Entry<String, IsNotEnum> entry : isSubmit.entrySet()) {
            if (entry.getValue().getCode() == IsNotEnum.IS.getCode()) {
                list.add(Long.valueOf(entry.getKey()));
            }
        }
		return list;
	}

  
	/**
     * 逐张单据通过父页面执行提交操作，并记录失败单据
     */
    private OperationResult submitAllInfoTemp(List<Long> pkIds,IFormView iView) throws Exception {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        StringBuilder message = new StringBuilder(ResManager.loadKDString("操作成功，以下为失败单据：", "SubmitOnbrdShowPage_2",
                "hr-heo-formplugin"));
        // One call per id keeps a failing bill from stopping the rest; with ids 5, 6 and 7 where 6
        // fails, the message becomes the prefix plus "6 " and success is false.
        for (Long id : pkIds) {
            List<Long> ids = new ArrayList<>();
            ids.add(id);
            OperateOption option = OperateOption.create();
            option.setVariableValue("opsource", "opresource_list");
            option.setVariableValue("opresource_pkids", HRJSONUtils.toString(ids));
            // A null result is treated as success, so that id is not added to the message.
            OperationResult opResult = iView.getParentView().invokeOperation("submitlist", option);
            if (opResult != null && !opResult.isSuccess()) {
                message.append(id).append(' ');
                result.setSuccess(false);
            }
        }
        result.setMessage(message.toString());
        return result;
    }
}

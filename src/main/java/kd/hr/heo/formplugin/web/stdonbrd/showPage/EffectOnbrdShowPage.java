/*
 * Submits and makes effective the selected onboarding bills in one batch by having the parent view
 * run its "submiteffect" operation. showEffectNotarizePage rebuilds the incoming object as a map
 * of id strings to IsNotEnum flags, effectNofit keeps the ids flagged IS, and effectAllInfoTemp
 * hands them to the parent through operate-option variables. The OperationResult it builds is not
 * read by the caller. Any exception on the way is logged, the parent view is updated, and the
 * error is shown there with the exception message.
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

public class EffectOnbrdShowPage {
    private static final Log logger = LogFactory.getLog(EffectOnbrdShowPage.class);
    
    public void showEffectNotarizePage(Object object, IFormView iView){
        try {
        	// The JSON round trip rebuilds the argument as a map of String keys to IsNotEnum
        	// values.
        	HashMap<String, IsNotEnum> isEffect = HRJSONUtils.cast(HRJSONUtils.toString(object), HashMap.class, String.class, IsNotEnum.class);
        	List<Long> objects = effectNofit(isEffect);
        	effectAllInfoTemp(objects,iView);
        	iView.sendFormAction(iView.getParentView());
        } catch (Exception e) {
            logger.error(e);
            iView.getParentView().updateView();
            iView.getParentView().showErrorNotification(ResManager.loadKDString(
                    "提交并生效失败！失败原因：", "EffectOnbrdShowPage_1",
                    "hr-heo-formplugin") + e.getMessage());
            // Sending the parent's actions here delivers the update and the error notification to
            // the client.
            iView.sendFormAction(iView.getParentView());
        }
    }
    
    /**
     * Only entries whose flag code equals IS's code are kept; {"3": IS, "4": any other flag} gives
     * [3]. An unparsable key throws, and the caller catches and reports it.
     */
    public List<Long> effectNofit(HashMap<String, IsNotEnum> isEffect) {
        List<Long> list = new ArrayList<>();
        for (Map.Entry<String, IsNotEnum> entry : isEffect.entrySet()) {
            if (entry.getValue().getCode() == IsNotEnum.IS.getCode()) {
                list.add(Long.valueOf(entry.getKey()));
            }
        }
		return list;
	}

  
	/**
     * 通过父页面对所选单据批量执行提交并生效操作
     */
    private OperationResult effectAllInfoTemp(List<Long> pkIds,IFormView iView) throws Exception {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        StringBuilder message = new StringBuilder(ResManager.loadKDString("操作成功，以下为失败单据：", "EffectOnbrdShowPage_2",
                "hr-heo-formplugin"));
        List<Long> ids = new ArrayList<>(pkIds.size());
        for (Long id : pkIds) {
            ids.add(id);
        }
        OperateOption option = OperateOption.create();
        // The parent operation reads its target ids from the JSON array in these variables instead
        // of from the parent list's own selection.
        option.setVariableValue("opsource", "opresource_list");
        option.setVariableValue("opresource_pkids", HRJSONUtils.toString(ids));
        OperationResult opResult = iView.getParentView().invokeOperation("submiteffect", option);
        // All ids go in a single call, so one combined outcome is recorded; a null result counts
        // as success.
        if (opResult != null && !opResult.isSuccess()) {
            result.setSuccess(false);
        }
        result.setMessage(message.toString());
        return result;
    }
}

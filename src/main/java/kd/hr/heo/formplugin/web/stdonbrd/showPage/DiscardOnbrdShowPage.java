/*
 * Discards the selected onboarding bills in one batch by having the parent view run its
 * "discardlist" operation. showDiscardNotarizePage rebuilds the incoming object as a map from id
 * strings to IsNotEnum flags, discardNofit keeps the ids flagged IS, and discardAllInfoTemp passes
 * them to the parent through operate-option variables. On the normal path the returned
 * OperationResult is not read, so no success notification comes from here. Any exception from
 * conversion, selection or the operation is logged, the parent view is updated, and the error is
 * shown there with the exception message.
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

public class DiscardOnbrdShowPage {
    private static final Log logger = LogFactory.getLog(DiscardOnbrdShowPage.class);
    
    public void showDiscardNotarizePage(Object object, IFormView iView){
        try {
        	// The JSON round trip turns the untyped argument into a map of String keys to
        	// IsNotEnum values.
        	HashMap<String, IsNotEnum> isDiscard = HRJSONUtils.cast(HRJSONUtils.toString(object), HashMap.class, String.class, IsNotEnum.class);
        	List<Long> objects = discardNofit(isDiscard);
        	discardAllInfoTemp(objects,iView);
            iView.sendFormAction(iView.getParentView());
        } catch (Exception e) {
            logger.error(e);
            iView.getParentView().updateView();
            iView.getParentView().showErrorNotification(ResManager.loadKDString(
                    "废弃失败！失败原因：", "DiscardOnbrdShowPage_1",
                    "hr-heo-formplugin") + e.getMessage());
            // The parent's actions are sent on the error path too, so the updated view and the
            // notification reach the client.
            iView.sendFormAction(iView.getParentView());
        }
    }
    
    /**
     * Selects keys whose flag code matches IS; for example {"7": IS, "8": any other flag} yields
     * [7], and an empty map yields an empty list. A non-numeric key throws, and that exception is
     * caught and reported by showDiscardNotarizePage.
     */
    public List<Long> discardNofit(HashMap<String, IsNotEnum> isDiscard) {
        List<Long> list = new ArrayList<>();
        for (Map.Entry<String, IsNotEnum> entry : isDiscard.entrySet()) {
            if (entry.getValue().getCode() == IsNotEnum.IS.getCode()) {
                list.add(Long.valueOf(entry.getKey()));
            }
        }
		return list;
	}

  
	/**
     * 通过父页面对所选单据批量执行废弃操作
     */
    private OperationResult discardAllInfoTemp(List<Long> pkIds,IFormView iView) throws Exception {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        StringBuilder message = new StringBuilder(ResManager.loadKDString("操作成功，以下为失败单据：", "DiscardOnbrdShowPage_2",
                "hr-heo-formplugin"));
        List<Long> ids = new ArrayList<>(pkIds.size());
        for (Long id : pkIds) {
            ids.add(id);
        }
        OperateOption option = OperateOption.create();
        // These variables give the parent's operation its target ids as a JSON array, for example
        // [7,9], and mark the request as coming from a list.
        option.setVariableValue("opsource", "opresource_list");
        option.setVariableValue("opresource_pkids", HRJSONUtils.toString(ids));
        OperationResult opResult = iView.getParentView().invokeOperation("discardlist", option);
        // A null result counts as success; the message holds only the fixed prefix.
        if (opResult != null && !opResult.isSuccess()) {
            result.setSuccess(false);
        }
        result.setMessage(message.toString());
        return result;
    }
}

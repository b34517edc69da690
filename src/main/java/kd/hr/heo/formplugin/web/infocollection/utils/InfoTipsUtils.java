package kd.hr.heo.formplugin.web.infocollection.utils;

import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.IFormView;
import kd.bos.orm.util.CollectionUtils;

/**
 * Shows operation results on a form. Null results, a null view or an empty error list make it
 * return without showing anything.
 */
public class InfoTipsUtils {

    /**
     * 错误或警告类型的消息提示编码
     */
    private final static String CODE_WARNING = "Warning";

    /**
     * 私有化构造函数，防止创建对象
     */
    private InfoTipsUtils(){

    }

    /**
     * show a infoDetail on a view
     * @param opResult the operationResult
     * @param showView the view show on
     * @param currentView called view , send showView a action cmd if is not null
     */

    public static void showWindowsTips(OperationResult opResult, IFormView showView,  IFormView currentView){
        if(opResult == null || showView == null){
            return;
        }
        List<IOperateInfo> result = opResult.getAllErrorOrValidateInfo();
        if(CollectionUtils.isEmpty(result)){
            return;
        }
        // Only the first error or validation entry is shown. The cast assumes it is a
        // ValidationErrorInfo; any other IOperateInfo type throws ClassCastException here.
        final ValidationErrorInfo vErrorInfo = (ValidationErrorInfo)result.get(0);
        // Level name "Warning" shows a tip notification. Every other level, errors included, shows
        // an error notification.
        if(CODE_WARNING.equals(vErrorInfo.getLevel().name())){
            showView.showTipNotification(vErrorInfo.getMessage());
        }
        else{
            showView.showErrorNotification(vErrorInfo.getMessage());
        }
        // Sends the queued notification back through the calling view. Without a caller, the tip
        // is only shown if showView flushes its own actions.
        if(currentView != null){
            currentView.sendFormAction(showView);
        }
    }
}

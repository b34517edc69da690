/*
 * Checks the certificate type and number of a bill whenever either field changes. It calls
 * "validateIDCardHEO" on service "IHERSService" of "hers" through HRMServiceHelper, passing the
 * record pk, the type id and the number. A non-empty result map gives "msg" and "isQuit": "Y"
 * shows msg as a tip, and any other value shows it as an error. The message goes to the parent
 * view, unless there is no parent or the parent's class name contains "ListView", in which case it
 * goes to this view.
 */
package kd.hr.heo.formplugin.web.register;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;

/**
 * 入职证件校验
 */
public class OnbrdCertCheckPlugin extends HRCoreBaseBillEdit {
	
	/**
	 * The callback id that confirmCallBack compares against.
	 */
	private static final String SAMEIDQUIT = "sameidquit";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
        case "certificatetype":
        case "certificatenumber":
            // Both fields run the same check, so changing either one validates the pair again.
            changeCertifyTypeAndNumber();
            break;
        default:
            break;
        }
    }

    private void changeCertifyTypeAndNumber(){
        DynamicObject certfType = (DynamicObject)this.getView().getModel().getValue("certificatetype");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object idCardValue = this.getView().getModel().getValue("certificatenumber");
        // Any non-null value is turned into a string with toString.
        String idCard = idCardValue == null ? null : idCardValue.toString();
        // No validation runs until both the type and the number are filled in.
        if (certfType != null && !HRStringUtils.isEmpty(idCard)) {

            // A null or empty map means no message is shown.
            Map<String, Object> map = (Map<String, Object>) HRMServiceHelper.invokeHRService("hers", "IHERSService",
                "validateIDCardHEO", new Object[]{dataEntity.getPkValue(), certfType.getLong("id"), idCard});
            IFormView formView = this.getView().getParentView();
            // 如果是列表则提示消息在当前界面弹出
            if (formView == null || formView.getClass().toString().contains("ListView")) {
                formView = this.getView();
            }
            if(map !=null && !map.isEmpty()){
            	String isQuit = (String)map.get("isQuit");
                String msg = (String)map.get("msg");
                // {"isQuit":"Y","msg":m} shows m as a tip, while a null or any other isQuit value
                // shows m as an error.
                if("Y".equals(isQuit)){
                    formView.showTipNotification(msg);
                }else {
                	formView.showErrorNotification(msg);
                }
                // When the message was queued on the parent view, it has to be sent through this
                // view to reach the client.
                if (this.getView() != formView) {
                    this.getView().sendFormAction(formView);
                }
                return;
            }
        }
    }

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if (HRStringUtils.equals(callBackId, SAMEIDQUIT)) {
			if (messageBoxClosedEvent.getResult() != MessageBoxResult.OK) {
				if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {

				}
			}
		}
	}
}

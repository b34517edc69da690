// Stand-in for the platform's form view: what a plug-in asks of the page it runs in.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    String getPageId();

    String getFormId();

    String getEntityId();

    IFormView getParentView();

    /** An open page by its page id, or null. */
    IFormView getView(String pageId);

    <T> T getService(Class<T> type);

    IPageCache getPageCache();

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void updateView();

    void updateView(String key);

    void sendFormAction(IFormView view);

    void cacheFormShowParameter();

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void createControlIndex(List<?> items);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setStatus(OperationStatus status);

    OperationStatus getStatus();

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String operateName);

    void showMessage(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showTipNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void hideLoading();

    void openUrl(String url);
}

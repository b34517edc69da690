/*
 * Confirms entry for the dispatch bills that a parent bill form or list passes in through the
 * "selectedRowIds" custom parameter. When data is bound, each id is turned into a Long and the
 * list goes to LabDispchBillHelper to fill this form, without changing the form's dirty flag.
 * Clicking the save button runs the parent view's "donothing_entry" operation inside a required
 * transaction. The option variables sent depend on whether the parent is the bill form or a list.
 * The plugin then notifies the parent and closes itself, and any exception rolls the transaction
 * back and shows a generic failure message.
 */
package kd.hr.heo.formplugin.web.labdispch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.basedata.LabDispchBillHelper;

/**
 * 派遣单确认入场插件
 */
public class LabDispchBillEntryPlugin extends HRDynamicFormBasePlugin {
    private static final Log logger = LogFactory.getLog(LabDispchBillEntryPlugin.class);

    /**
     * Key of the save button; click only reacts to a control with this key.
     */
    private static final String BTN_SAVE = "btn_save";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_SAVE);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        List<Long> idList = new ArrayList<>();
        try {
            // Each element is parsed from its string form, so both 123 and "123" become 123L; if
            // the cast throws IOException the error is only logged and setInitDataByBill still
            // runs with an empty list.
            Object[] ids = HRJSONUtils.cast(view.getFormShowParameter().getCustomParam("selectedRowIds"), Object[].class);
            for (Object id : ids) {
                idList.add(Long.valueOf(String.valueOf(id)));
            }
        } catch (IOException e1) {
            logger.error(e1);
        }
        // The dirty flag is read before filling the form so that values set by the helper do not
        // leave an untouched form marked as changed.
        boolean isChanged = this.getView().getModel().getDataChanged();
        this.setInitDataByBill(idList);
        if (!isChanged) {
            this.getView().getModel().setDataChanged(false);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The catch marks this handle for rollback and the finally block always closes it, whether
        // or not clickSave succeeds.
        TXHandle txHandle = TX.required();
        try {
            Control sControl = (Control) evt.getSource();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // The ids are read on every click, before the control key is checked.
            Object[] ids = HRJSONUtils.cast(formShowParameter.getCustomParam("selectedRowIds"), Object[].class);
            if (sControl.getKey().equals(BTN_SAVE)) {
                this.clickSave(ids);
            }
        } catch (Exception e) {
            txHandle.markRollback();
            logger.error(e);
            this.getView().showErrorNotification(ResManager.loadKDString("入场失败, 请稍后再试！", "LabDispchBillEntryPlugin_0", "hr-heo-formplugin", new Object[0]));
            // Pushes the actions queued on the parent view to the client so the parent also gets
            // updated after the failure.
            this.getView().sendFormAction(this.getView().getParentView());
        } finally {
            txHandle.close();
        }
    }

    /**
     * 点击保存
     */
    private void clickSave(Object[] ids) throws Exception {
        IFormView view = this.getView();
        // The parent's entity id decides how the operation is called: the bill form itself or a
        // list of bills.
        String parentEntityId = view.getParentView().getEntityId();
        boolean isChanged = view.getParentView().getModel().getDataChanged();
        // 调用操作
        OperationResult operationResult;
        // On the bill form the operation runs on the bill the parent already holds, so no ids are
        // passed, and updateView redraws it afterwards.
        if ("heo_labdispchbill".equals(parentEntityId)) {
            // 单据
            OperateOption option = OperateOption.create();
            option.setVariableValue("opsource", "opresource_bill");
            operationResult = view.getParentView().invokeOperation("donothing_entry", option);
            view.getParentView().updateView();
        } else {
            // 列表 - 传递ids
            OperateOption option = OperateOption.create();
            option.setVariableValue("opsource", "opresource_list");
            // In the list case the ids go along as a JSON list of Longs, e.g. {"7","9"} becomes
            // [7,9], and the list is refreshed afterwards.
            option.setVariableValue(
                    "opresource_pkids",
                    HRJSONUtils.toString(Arrays.stream(ids)
                            .map(id -> Long.valueOf(String.valueOf(id)))
                            .collect(Collectors.toList()))
            );
            operationResult = view.getParentView().invokeOperation("donothing_entry", option);
            view.getParentView().invokeOperation("refresh");
        }
        // Restores the parent's dirty flag when it was clean before the operation, because the
        // operation and refresh can mark it changed.
        if (!isChanged) {
            view.getParentView().getModel().setDataChanged(false);
        }
        if (operationResult.isSuccess()) {
            view.getParentView().showSuccessNotification(ResManager.loadKDString("确认入场成功！", "LabDispchBillEntryPlugin_1", "hr-heo-formplugin", new Object[0]));
        } else {
            // On failure the parent shows the operation's own message instead of the fixed success
            // text.
            view.getParentView().showErrorNotification(operationResult.getMessage());
        }
        // The parent's actions are sent before this popup closes, so its notification and refresh
        // reach the client.
        view.sendFormAction(view.getParentView());
        view.close();
    }

    /**
     * 设置界面数据
     */
    private void setInitDataByBill(List<Long> idList) {
        LabDispchBillHelper.getInstance().setEntryInfo(this.getView(), idList);
    }

}

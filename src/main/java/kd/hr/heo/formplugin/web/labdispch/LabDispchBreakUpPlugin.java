/*
 * Terminates entry for dispatch bills selected in a parent bill form or list. The popup shows a
 * single-person panel or a count panel depending on how many ids arrive in "selectedRowIds". It
 * keeps the break-up reason tied to the chosen break-up type: changing the type clears the reason,
 * and the reason F7 list is filtered by the type's id. On save, reason id, type id and explanation
 * are put into a map, and that map is sent as JSON to one parent-view operation call per id. The
 * call is "discard" for the bill form or "discardlist" for a list, all within a required
 * transaction.
 */
package kd.hr.heo.formplugin.web.labdispch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 派遣单终止入场插件
 *
 */
public class LabDispchBreakUpPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(LabDispchBreakUpPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("save");
        // The reason field is cast to a base-data F7 and this plugin is registered so
        // beforeF7Select runs when its list opens.
        BasedataEdit reasonF7 = (BasedataEdit) getView().getControl("breakupreason");
        reasonF7.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        // The panels are only adjusted when the form contains the personcount label.
        if (this.getControl("personcount") != null) {
            FormShowParameter formShowParameter = view.getFormShowParameter();
            try {
                Object[] ids = HRJSONUtils.cast(formShowParameter.getCustomParam("selectedRowIds"), Object[].class);
                // With more than one id the single-person panel is hidden and the label shows the
                // count, e.g. 3 ids show "3"; with one id or none the many-person panel is hidden.
                if (ids.length > 1) {
                    view.setVisible(Boolean.FALSE, "onepersonpanel");
                    Label personCount = (Label) this.getControl("personcount");
                    personCount.setText(String.valueOf(ids.length));
                } else {
                    view.setVisible(Boolean.FALSE, "manypersonpanel");
                }
            } catch (IOException e1) {
                logger.error(e1);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // Exceptions that escape clickSave, such as those raised while reading the field values or
        // converting the ids, land in the catch below, which marks this transaction for rollback.
        TXHandle txHandle = TX.required();
        try {
            Control sControl = (Control) evt.getSource();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object[] ids = HRJSONUtils.cast(formShowParameter.getCustomParam("selectedRowIds"), Object[].class);
            if (sControl.getKey().equals("save")) {
                this.clickSave(ids);
            }
        } catch (Exception e) {
            txHandle.markRollback();
            logger.error(e);
            this.getView().showErrorNotification(ResManager.loadKDString("终止入职失败,请稍后再试！","LabDispchBreakUpPlugin_1", "hr-heo-formplugin", new Object[0]));
            this.getView().sendFormAction(this.getView().getParentView());
        } finally {
            txHandle.close();
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        final String fieldKey = e.getProperty().getName();
        if (HRStringUtils.equals("breakuptype", fieldKey)) {
            // Clearing the reason when the type changes keeps a reason of the old type from
            // staying selected.
            this.getView().getModel().setValue("breakupreason", null);
        }
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent event) {
        final String fieldKey = event.getProperty().getName();
        if (HRStringUtils.equals(fieldKey, "breakupreason")) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObject typeObject = (DynamicObject) this.getModel().getValue("breakuptype");
            // With no type chosen the filter uses 0L, so the list only offers reasons whose type
            // field equals 0.
            long typeId = typeObject == null ? 0L : typeObject.getLong("id");
            QFilter typeFilter = new QFilter("type", "=", typeId);
            showParameter.getListFilterParameter().getQFilters().add(typeFilter);
        }
    }


    /**
     * 点击保存，逐条终止入场
     */
    private void clickSave(Object[] ids) {
        DynamicObject reasonObject = (DynamicObject) this.getModel().getValue("breakupreason");
        DynamicObject typeObject = (DynamicObject) this.getView().getModel().getValue("breakuptype");
        String explain = (String) this.getModel().getValue("breakupexplain");
        // The keys match the form's field names; reason and type are stored as ids, the
        // explanation as text.
        Map<String, Object> breakUpMap = new HashMap<>();
        breakUpMap.put("breakupreason", reasonObject.getLong("id"));
        breakUpMap.put("breakuptype", typeObject.getLong("id"));
        breakUpMap.put("breakupexplain", explain);
        // 调用取消入场操作
        IFormView view = this.getView();
        // Each id is cast straight to Long, so the custom parameter must hold Long values here,
        // unlike the string parsing used elsewhere.
        List<Long> idList = new ArrayList<>(ids.length);
        for (Object id : ids) {
            idList.add((Long) id);
        }
        try {
            // The parent is only refreshed and told of success when every per-id call succeeded;
            // otherwise the popup still closes without a notification.
            OperationResult result = this.discardAllInfoTemp(idList, view, breakUpMap);
            if (result.isSuccess()) {
                view.getParentView().invokeOperation("refresh");
                view.getParentView().showSuccessNotification(ResManager.loadKDString("终止入场成功！","LabDispchBreakUpPlugin_2", "hr-heo-formplugin", new Object[0]));
            }
            view.sendFormAction(view.getParentView());
            view.close();
        } catch (Exception e) {
            // Exceptions thrown by the operations are logged, the parent view is redrawn and its
            // error message ends with the exception's message, while this popup stays open.
            logger.error(e);
            view.getParentView().updateView();
            view.getParentView().showErrorNotification(ResManager.loadKDString("终止入场失败！失败原因：","LabDispchBreakUpPlugin_3", "hr-heo-formplugin", new Object[0]) + e.getMessage());
            view.sendFormAction(view.getParentView());
        }
    }

    /**
     * 对每个id调用父界面的终止操作，任一失败则结果为失败
     */
    private OperationResult discardAllInfoTemp(List<Long> pkIds, IFormView iView, Map<String, Object> breakUpMap) throws Exception {
        // The result starts as successful and is only set to failed, so an empty id list counts as
        // success; messages of failed calls are not copied into it.
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        // Every id gets its own call and the loop does not stop at a failure, so later ids are
        // still processed.
        for (Long id : pkIds) {
            List<Long> ids = new ArrayList<Long>();
            ids.add(id);
            OperateOption option = OperateOption.create();
            // The same break-up map is serialized for every call, e.g.
            // {"breakupreason":5,"breakuptype":2,"breakupexplain":"..."}.
            option.setVariableValue("breakup", HRJSONUtils.toString(breakUpMap));
            OperationResult opResult;
            // On the bill form "discard" runs on the parent's bill with no id variable, so it is
            // invoked once per id in the list; on a list "discardlist" gets a one-element JSON
            // list such as [42].
            if ("heo_labdispchbill".equals(iView.getParentView().getEntityId())) {
                option.setVariableValue("opsource", "opresource_bill");
                opResult = iView.getParentView().invokeOperation("discard", option);
            } else {
                option.setVariableValue("opsource", "opresource_list");
                option.setVariableValue("opresource_pkids", HRJSONUtils.toString(ids));
                opResult = iView.getParentView().invokeOperation("discardlist", option);
            }
            if (!opResult.isSuccess()) {
                result.setSuccess(false);
            }
        }
        return result;
    }
}

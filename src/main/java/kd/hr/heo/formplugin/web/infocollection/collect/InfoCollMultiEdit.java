/*
 * Handles what happens after operations on a multi-row edit form that sits two levels below an
 * outer view. It suppresses the platform's own operation message and shows its own feedback
 * instead. On save, close or the donothing operation, it updates the required-input marker on that
 * outer view through InfoCollectionUtils. The required-input maps are loaded from the page cache
 * in initialize, so they hold the cached values from the moment the form is created, and
 * actionClose relies on the old map.
 */
package kd.hr.heo.formplugin.web.infocollection.collect;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoTipsUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplatePreviewUtils;

public class InfoCollMultiEdit extends HRDataBaseEdit {
    /**
     * Flag maps read from the page cache entries isHaddenInput and oldIsHaddenInput. Keys have the
     * form inputimage followed by a node id, as built in actionClose.
     */
    private Map<String, Boolean> isHaddenInput = new HashMap<>();
    private Map<String, Boolean> oldIsHaddenInput = new HashMap<>();

    private static final String KEY_SAVE = "do_save";
 
    @Override
    public void initialize() {
        super.initialize();
    IPageCache pageCache = InfoCollectionUtils.getPageCache(this.getView());
        isHaddenInput = InfoCollectionUtils.getMustInputCache(pageCache, "isHaddenInput");
        oldIsHaddenInput = InfoCollectionUtils.getMustInputCache(pageCache, "oldIsHaddenInput");
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Hiding the default message leaves all user feedback to the handlers below, each of which
        // shows its own notification or tips.
        afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
        String actionKey = afterDoOperationEventArgs.getOperateKey();
        if (KEY_SAVE.equals(actionKey)) {
            actionSave(afterDoOperationEventArgs);
        } else if ("close".equals(actionKey)) {
            actionClose();
        }  else if ("donothing".equals(actionKey)) {
            actionNoThing(afterDoOperationEventArgs);
        }

    }

    private void actionSave(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // In template preview nothing is saved, so the form stays open and the outer view is not
        // touched.
        if (TemplatePreviewUtils.isPreviewPage(this.getView().getFormShowParameter())){

            return;
        }
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        if (opResult.isSuccess()) {
            this.getView().setStatus(OperationStatus.VIEW);
            // The outer view is the grandparent. The notification and sendFormAction target it
            // because this form closes right after.
            IFormView outSideView = getView().getParentView().getParentView();
            Map<String, String> pageMap = InfoCollectionUtils.getCurrentPageMap(this.getView());
         IPageCache pageCache = InfoCollectionUtils.getPageCache(this.getView());
            InfoCollectionUtils.modifyInputImageFlex(false, outSideView, pageMap, pageCache);
            outSideView.showSuccessNotification(ResManager.loadKDString("保存成功", "InfoCollMultiEdit_0", "hr-heo-formplugin", new Object[0]));
            // Pushes the outer view's queued changes (the marker update and the notification) to
            // the client before this form is closed.
            this.getView().sendFormAction(outSideView);
            getView().close();
        } else {
            InfoTipsUtils.showWindowsTips(opResult, this.getView(), null);
        }
    }
    private void actionClose() {
     Map<String, String> map = InfoCollectionUtils.getCurrentPageMap(this.getView());
     IPageCache pageCache = InfoCollectionUtils.getPageCache(this.getView());
        IFormView outSideView = getView().getParentView().getParentView();
        String nodeId = map.get("nodeid");
        // Restores the marker from the old map. A stored FALSE passes false, while TRUE or a
        // missing entry passes true. For example, node 12 with oldIsHaddenInput
        // {inputimage12=false} calls modifyInputImageFlex(false, ...).
        Boolean flag = Boolean.FALSE.equals(oldIsHaddenInput.get("inputimage" + nodeId));
        InfoCollectionUtils.modifyInputImageFlex(!flag, outSideView, map, pageCache);
    }

    /**
     * Unlike actionSave, this keeps the form open, leaves its status unchanged and also runs in
     * preview.
     */
    private void actionNoThing(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        if (opResult.isSuccess()) {
            this.getView().getParentView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "InfoCollMultiEdit_0", "hr-heo-formplugin", new Object[0]));
            //显示必填红点
            InfoCollectionUtils.modifyInputImageFlex(false, this.getView().getParentView().getParentView(), InfoCollectionUtils.getCurrentPageMap(this.getView()), InfoCollectionUtils.getPageCache(this.getView()));

        } else {
            InfoTipsUtils.showWindowsTips(opResult, this.getView(), null);
        }
    }
}

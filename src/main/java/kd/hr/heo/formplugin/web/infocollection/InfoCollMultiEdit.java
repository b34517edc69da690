/*
 * Runs the shared edit card for multi-record experience sections of the onboarding info collection
 * page. initialize loads the current and earlier input-image maps from the page cache two view
 * levels up, and afterDoOperation sends save, close and donothing to their own handlers.
 * Successful save and donothing notify the outer page and reset the input-image flex to false;
 * close restores this anchor's earlier cached state instead. Failures show InfoTipsUtils tips on
 * this card. The maps stay empty when either parent level is missing, and the handlers use them as
 * loaded.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoTipsUtils;

/**
 * @description
 * 入职信息收集－－多经历通用编辑页
 * 新增逻辑　－－挂载当前编辑页为锚点编辑，同时判断是否存在同级锚点，存在的话，该编辑页也不可编辑
 * 保存逻辑　－－去除挂载当前编辑页为锚点的编辑，同时单据转变为不可编辑，刷新父页面。
 * */
public class InfoCollMultiEdit extends HRDataBaseEdit {
    // 父页面缓存数据
    private Map<String, Boolean> isHaddenInput = new HashMap<String, Boolean>();
    /**
     * actionClose reads this map with the key "inputimage" plus the anchor's pageseq.
     * isHaddenInput is passed to modifyInputImageFlex in all three handlers.
     */
    private Map<String, Boolean> oldIsHaddenInput = new HashMap<String, Boolean>();

    /**
     * 获取父页面缓存，方便在取消操作时（没保存），需要摒弃该以前锚点对兄弟锚点的影响
     */
    @Override
    public void initialize() {
        super.initialize();
        // Both ancestor levels are checked before the cache is fetched; without them the two maps
        // keep their empty defaults.
        if (this.getView().getParentView() != null &&  this.getView().getParentView().getParentView() != null) {
            IPageCache pageCache = (IPageCache)this.getView().getParentView().getParentView().getService(IPageCache.class);
            isHaddenInput = InfoCollectionUtils.getMustInputCache(pageCache, "isHaddenInput");
            oldIsHaddenInput = InfoCollectionUtils.getMustInputCache(pageCache, "oldIsHaddenInput");
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 设置数据未修改，便于增量保存
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Success messages are shown on the outer page by the handlers instead, so the card's own
        // message is turned off for every operation.
        afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
        String actionKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(actionKey)) {
            this.actionSave(afterDoOperationEventArgs);
        } else if ("close".equals(actionKey)) {
            this.actionClose();
        } else if ("donothing".equals(actionKey)) {
            this.actionNoThing(afterDoOperationEventArgs);
        }
    }

    /**
     * On success the order is view status, outer-page notice, outer-page refresh, flex reset to
     * false, then closing the card. On failure the card stays open with tips.
     */
    private void actionSave(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        if (opResult.isSuccess()) {
            // 设置状态为浏览态
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().getParentView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "InfoCollMultiEdit_0", "hr-heo-formplugin", new Object[]{}));
            // 刷新外层页面
            getView().sendFormAction(getView().getParentView().getParentView());
            // 摒弃所有锚点为可编辑状态
            InfoCollectionUtils.modifyInputImageFlex(false, getView().getParentView().getParentView(), getView().getParentView(), isHaddenInput);
            this.getView().close();
        } else {
            // 按单据提示
            InfoTipsUtils.showWindowsTips(opResult, getView(), null);
        }
    }

    /**
     * Closing without saving restores this anchor's input-image state to the cached earlier value.
     * The parent (view) page is passed, as in actionSave, so the state lands in the outer page cache.
     */
    private void actionClose() {
        // The anchor relation is found from this card's entity and the outer page's entity. Its
        // pageseq builds the cache key, so pageseq 3 reads "inputimage3" from the earlier map.
        IFormView outSideView = getView().getParentView().getParentView();
        // 获取当前页面锚点序号
        DynamicObject dynamicObject = InfoCollectionUtils.getAnchorRelateByNumber(this.getView().getEntityId(), outSideView.getEntityId(), outSideView);
        Integer pageSeq = dynamicObject.getInt("pageseq");
        // 将当前锚点是否存在过可编辑转变成上次缓存状态
        InfoCollectionUtils.modifyInputImageFlex(oldIsHaddenInput.get("inputimage" + pageSeq), getView().getParentView().getParentView(), getView().getParentView(), isHaddenInput);
    }

    /**
     * Same success path as save, but the card keeps its status and stays open, and the outer page
     * is not refreshed.
     */
    private void actionNoThing(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        if (opResult.isSuccess()) {
            this.getView().getParentView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "InfoCollMultiEdit_0", "hr-heo-formplugin", new Object[]{}));
            // 摒弃所有锚点为可编辑状态
            InfoCollectionUtils.modifyInputImageFlex(false, getView().getParentView().getParentView(), getView().getParentView(), isHaddenInput);
        } else {
            // 按单据提示
            InfoTipsUtils.showWindowsTips(opResult, getView(), null);
        }
    }

}

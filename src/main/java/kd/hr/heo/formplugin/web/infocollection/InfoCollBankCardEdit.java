/*
 * Edit form for one bank card entry of a person in the info-collection page. Before binding, it
 * reads the card through InfoCollBankCardHelper, using the person from the "id" custom parameter
 * and the entry from the show parameter's pkId, which is 0 when absent. An in-use card fills the
 * number and expiration date. Otherwise InfoCollectionUtils prepares edit data and may drop the
 * record via removeImage. Either way, the result is shown in "flexpanelap" through
 * "hpbs_collbankcard_detail". A successful save updates the entry status, notifies and refreshes
 * the grandparent, and closes; every close first passes the card to updateUseStatus with FALSE.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoTipsUtils;
import kd.hr.hpbs.business.infocollection.InfoCollBankCardHelper;

/**
 *
 * 描述: 银行卡信息
 */
public class InfoCollBankCardEdit extends HRDataBaseEdit {

    private static final String FIELD_EXPIRATIONDATE = "expirationdate";

    private static final String FIELD_NUMBER = "number";

    private static final String PAGE_NAME = "heo_infocollection";

    private static final String FLEXPANEAP = "flexpanelap";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 获取页面上传递数据过来 银行卡分录查询银行卡数据
        BaseShowParameter showParameter = (BaseShowParameter) getView().getFormShowParameter();
        // 获取分录得id
        Long pageId = 0L;
        if (showParameter.getPkId() != null) {
            pageId = (Long) showParameter.getPkId();
        }
        // 人员得id
        Long personId = (Long) showParameter.getCustomParam("id");
        DynamicObject obj = InfoCollBankCardHelper.queryByPerson(personId, PAGE_NAME, pageId);
        // A missing card also takes the else branch, so removeImage can receive null.
        if (obj != null && obj.getBoolean("isuse")) {
            IDataModel dataModel = getView().getModel();
            // 判断当前银行卡的 使用情况
            if (HRStringUtils.isNotEmpty(obj.getString("banknumber"))) {
                dataModel.setValue(FIELD_NUMBER, obj.getString("banknumber"));
            }
            if (obj.getString(FIELD_EXPIRATIONDATE) != null) {
                dataModel.setValue(FIELD_EXPIRATIONDATE, obj.getString(FIELD_EXPIRATIONDATE));
            }
        } else {
            InfoCollectionUtils.setEditData(getView());
            // 如果使用状态为0 则进行一个删除操作
            Boolean isRemove = InfoCollectionUtils.removeImage(personId,pageId, obj);
            // When removeImage reports true, the record is treated as gone and the detail panel is
            // shown with null.
            if (isRemove) {
                obj = null;
            }
        }
        InfoCollectionUtils.setBasePamaterShow(getView(), FLEXPANEAP,
            "hpbs_collbankcard_detail", obj);
    }

    /**
     * 描述: 执行操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        if ("save".equals(afterDoOperationEventArgs.getOperateKey())) {
            if (opResult.isSuccess()) {
                Long pageId = 0L;
                BaseShowParameter showParameter =
                    (BaseShowParameter) getView().getFormShowParameter();
                if (showParameter.getPkId() != null) {
                    pageId = (Long) showParameter.getPkId();
                }
                // The entry id and the id the model holds after saving are both passed to
                // updateStatus.
                Long pkId = (Long) this.getView().getModel().getValue("id");
                InfoCollectionUtils.updateStatus(getView(), pageId, pkId);
                getView().setStatus(OperationStatus.VIEW);
                // The grandparent is notified, refreshed and sent its actions before this form
                // closes, and this form's own actions are sent after the close.
                getView().getParentView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "InfoCollBankCardEdit_0", "hr-heo-formplugin", new Object[0]));
                getView().getParentView().getParentView().updateView();
                getView().sendFormAction(getView().getParentView().getParentView());
                getView().close();
                getView().sendFormAction(getView());
            } else {
                InfoTipsUtils.showWindowsTips(opResult, getView(), null);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        BaseShowParameter showParameter = (BaseShowParameter) getView().getFormShowParameter();
        // 获取分录得id
        Long pageId = 0L;
        if (showParameter.getPkId() != null) {
            pageId = (Long) showParameter.getPkId();
        }
        // 人员得id
        Long personId = (Long) showParameter.getCustomParam("id");
        DynamicObject currentObj =
            InfoCollBankCardHelper.queryByPerson(personId, PAGE_NAME, pageId);
        // Every close, whether after a save or not, passes the current card to updateUseStatus
        // with FALSE; beforeBindData branches on the card's "isuse" flag.
        InfoCollBankCardHelper.updateUseStatus(Boolean.FALSE, currentObj);
        // 关闭加载动画
        getView().hideLoading();
    }

}

/*
 * Drives the edit, cancel and save toolbar of an info-collection form shown inside a parent page.
 * On initialize, two flag maps keyed as "inputimage" plus a page sequence are read from the
 * parent's page cache. Edit stores a snapshot of the current flags under "oldIsHaddenInput", and
 * cancel or close restores the flag saved for this page. Save runs "save", or "donothing" for the
 * form heo_collcontact_update. afterDoOperation then replaces the platform message with its own
 * notification on the parent or grandparent view and switches the input-image flex back.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoTipsUtils;

public class InfoAdvToolEdit extends HRDataBaseEdit {

  /**
   * Current input-image flags per page key, loaded from the parent page cache; the map stays empty
   * when the form has no parent view.
   */
  private Map<String, Boolean> isHaddenInput = new HashMap<>();
  /**
   * Flags captured when editing starts; cancel and close use them to restore the page's earlier
   * state.
   */
  private Map<String, Boolean> oldIsHaddenInput = new HashMap<>();

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    this.addItemClickListeners("advcontoolbarap");
    addClickListeners("newlabel");

  }

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    hiddenEdit();
  }

  /** 如果操作类型为3，则隐藏编辑按钮 **/
  private void hiddenEdit() {
    Long personId =
        HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("id"));
    if (personId == null) {
      return;
    }
    DynamicObject info = PreEnrollServiceHelper.getPreEenrollInfo(personId.longValue());
    // A pre-enroll record whose operation is "3" hides the edit button, and a missing record shows
    // it; without an "id" parameter the method returns before touching the button.
    boolean flag = info != null && "3".equals(info.getString("operation"));
    this.getView().setVisible(!flag, "billinfo_edit");
  }

  @Override
  public void initialize() {
    super.initialize();
    if (getView().getParentView() == null) {
      return;
    }
    IPageCache pageCache = getView().getParentView().getService(IPageCache.class);
    isHaddenInput = InfoCollectionUtils.getMustInputCache(pageCache, "isHaddenInput");
    oldIsHaddenInput = InfoCollectionUtils.getMustInputCache(pageCache, "oldIsHaddenInput");
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String clkKey = evt.getItemKey();
    switch (clkKey) {
      case "billinfo_edit":
        showEdit();
        break;
      case "billinfo_cancel":
        showCancel();
        break;
      case "billinfo_save":
        showSave();
        break;
      default:
        break;
    }
  }

  private void showSave() {
    String formName = getView().getFormShowParameter().getFormId();
    String action = "save";
    // This is a case-insensitive match, so the contact-update form runs the "donothing" operation
    // instead of "save".
    if ("heo_collcontact_update".equalsIgnoreCase(formName)) {
      action = "donothing";
    }
    getView().invokeOperation(action);
  }

  private void showEdit() {
    getView().setStatus(OperationStatus.EDIT);
    // This is a plain assignment, so both fields now refer to the same map, and later changes to
    // isHaddenInput also appear in oldIsHaddenInput within this plugin.
    oldIsHaddenInput = isHaddenInput;
    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    // The snapshot is written as JSON into the page cache keyed by the parent page id, not into
    // this form's own cache.
    PageCache pageCache = new PageCache(formShowParameter.getParentPageId());
    pageCache.put("oldIsHaddenInput", SerializationUtils.toJsonString(oldIsHaddenInput));
    InfoCollectionUtils.modifyInputImageFlex(true, getView().getParentView(), getView(),
        isHaddenInput);
    getView().updateView();
  }

  private void showCancel() {
    getView().setStatus(OperationStatus.VIEW);
    IFormView outSideView = getView().getParentView();
    DynamicObject dynamicObject = InfoCollectionUtils
        .getAnchorRelateByNumber(getView().getEntityId(), outSideView.getEntityId(), outSideView);
    // The anchor-relate row for this entity supplies the page sequence; for pageseq 2, the
    // restored flag is the one under "inputimage2".
    Integer pageSeq = dynamicObject.getInt("pageseq");
    InfoCollectionUtils.modifyInputImageFlex(oldIsHaddenInput.get("inputimage" + pageSeq),
        getView().getParentView(), getView(), isHaddenInput);
    getView().updateView();
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent e) {
    // Only a closed child whose action id equals this form's entity id triggers a refresh.
    if (StringUtils.equals(e.getActionId(), getView().getEntityId())) {
      this.getView().updateView();
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
    String key = afterDoOperationEventArgs.getOperateKey();
    String formName = getView().getFormShowParameter().getFormId();
    // The form check comes first, so on heo_collcontact_update every operation, "donothing"
    // included, is handled by actionSave; actionDoNothing is reached only from other forms.
    if ("save".equals(key) || "heo_collcontact_update".equalsIgnoreCase(formName)) {
      actionSave(afterDoOperationEventArgs);
    } else if ("donothing".equals(key)) {
      actionDoNothing(afterDoOperationEventArgs);
    } else if ("close".equals(key)) {
      actionClose();
    }
  }

  private void actionSave(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
    if (opResult.isSuccess()) {
      getView().getParentView()
          .showSuccessNotification(ResManager.loadKDString("保存成功", "InfoAdvToolEdit_0", "hr-heo-formplugin", new Object[0]));
      // On success the parent gets its pending actions, the form returns to VIEW and the flex is
      // switched with false; failures are shown through InfoTipsUtils instead.
      getView().sendFormAction(getView().getParentView());
      getView().setStatus(OperationStatus.VIEW);
      InfoCollectionUtils.modifyInputImageFlex(false, getView().getParentView(), getView(),
          isHaddenInput);
    } else {
      InfoTipsUtils.showWindowsTips(opResult, getView().getParentView(), getView());
    }
  }

  private void actionDoNothing(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
    if (opResult.isSuccess()) {
      // Unlike actionSave, the notification and the flex change go one level higher: the
      // grandparent is the outer view and the parent the inner one.
      getView().getParentView().getParentView()
          .showSuccessNotification(ResManager.loadKDString("保存成功", "InfoAdvToolEdit_0", "hr-heo-formplugin", new Object[0]));
      InfoCollectionUtils.modifyInputImageFlex(false, getView().getParentView().getParentView(),
          getView().getParentView(), isHaddenInput);
    } else {
      InfoTipsUtils.showWindowsTips(opResult, getView().getParentView().getParentView(), getView());
    }
  }

  private void actionClose() {
    IFormView outSideView = getView().getParentView();
    DynamicObject dynamicObject = InfoCollectionUtils
        .getAnchorRelateByNumber(getView().getEntityId(), outSideView.getEntityId(), outSideView);
    Integer pageSeq = dynamicObject.getInt("pageseq");
    // Close restores the flag saved for this page's sequence and applies it, as actionDoNothing
    // does, to the grandparent and parent pair.
    InfoCollectionUtils.modifyInputImageFlex(oldIsHaddenInput.get("inputimage" + pageSeq),
        getView().getParentView().getParentView(), getView().getParentView(), isHaddenInput);
  }

}

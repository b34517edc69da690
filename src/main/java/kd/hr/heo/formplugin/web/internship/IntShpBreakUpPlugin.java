/*
 * Drives the dialog that terminates internship onboarding for one or more selected records. The
 * ids come from the "selectedRowIds" custom parameter as a JSON array. They decide which panel is
 * shown and are passed to the save action. The break-up type limits which reasons can be picked,
 * and a change of type clears the chosen reason. On save, the parent view runs a discard operation
 * once for each id, with the type, reason and explanation serialized into the operation options.
 * The dialog then reports the result to the parent and closes.
 */
package kd.hr.heo.formplugin.web.internship;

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
 * 实习入职流程的终止
 */
public class IntShpBreakUpPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

  private static final Log logger = LogFactory.getLog(IntShpBreakUpPlugin.class);

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);

    // Only the "save" control is wired to click; other clicks still open and close a transaction
    // but do nothing else.
    addClickListeners("save");
    BasedataEdit reasonF7 = (BasedataEdit)this.getView().getControl("breakupreason");
    reasonF7.addBeforeF7SelectListener(this);
  }

  /** 将弹出框的标签设置人数更新 */
  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    IFormView view = this.getView();
    // Panel switching runs only when the form has the "personcount" label.
    if (this.getControl("personcount") != null) {
      FormShowParameter formShowParameter = view.getFormShowParameter();
      // 获取选择的list信息
      // 根据选择的条数切换单人或多人面板
      try {
        Object[] ids =
            (Object[])
                HRJSONUtils.cast(
                    (String) formShowParameter.getCustomParam("selectedRowIds"), Object[].class);
        // More than one id hides the single-person panel and shows the count; one id or none hides
        // the multi-person panel.
        if (ids.length > 1) {
          view.setVisible(Boolean.FALSE, "onepersonpanel");
          Label personCount = (Label) this.getControl("personcount");
          personCount.setText(String.valueOf(ids.length));
        } else {
          view.setVisible(Boolean.FALSE, "manypersonpanel");
        }
      } catch (IOException ex) {
        logger.error(ex);
      }
    }
  }

  @Override
  public void click(EventObject evt) {
    // Save runs inside a required transaction; any exception that escapes clickSave marks it for
    // rollback before the error is shown.
    TXHandle txHandle = TX.required();
    try {
      Control sControl = (Control)evt.getSource();
      FormShowParameter formShowParameter = this.getView().getFormShowParameter();
      // 获取选择的人员id
      Object[] ids =
          (Object[])
              HRJSONUtils.cast(
                  (String) formShowParameter.getCustomParam("selectedRowIds"), Object[].class);
      // The ids are parsed before the control key is checked, so a bad parameter fails even when
      // save is not the source.
      if (sControl.getKey().equals("save")) {
        clickSave(ids);
      }
    } catch (Exception e) {
      txHandle.markRollback();
      logger.error(e);
      this.getView()
          .showErrorNotification(
              ResManager.loadKDString(
                  "终止入职失败,请稍后再试！", "IntShpBreakUpPlugin_1", "hr-heo-formplugin"));
      this.getView().sendFormAction(this.getView().getParentView());
      return;
    } finally {
      txHandle.close();
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    String fieldKey = e.getProperty().getName();
    if (HRStringUtils.equals("breakuptype", fieldKey)) {
      // Clears the reason whenever the type changes, because reasons are filtered by type in
      // beforeF7Select and the old one may not belong to the new type.
      this.getView().getModel().setValue("breakupreason", null);
    }
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent event) {
    String fieldKey = event.getProperty().getName();
    if (HRStringUtils.equals(fieldKey, "breakupreason")) {
      ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
      DynamicObject typeObject = (DynamicObject) this.getModel().getValue("breakuptype");
      // With no type chosen, the filter uses id 0, so the list shows only reasons whose type is 0.
      long typeId = typeObject == null ? 0 : typeObject.getLong("id");
      QFilter typeFilter = new QFilter("type", "=", typeId);
      showParameter.getListFilterParameter().getQFilters().add(typeFilter);
    }
  }

  private void clickSave(Object[] ids) {
    DynamicObject reasonObject = (DynamicObject) this.getModel().getValue("breakupreason");
    DynamicObject typeObject =
        (DynamicObject) this.getView().getModel().getValue("breakuptype");
    String explain = (String) this.getModel().getValue("breakupexplain");
    // 进行对应终止的处理逻辑
    Map<String, Object> breakUpMap = new HashMap<>();
    // Reason and type are read as their ids.
    breakUpMap.put("breakupreason", reasonObject.getLong("id"));
    breakUpMap.put("breakuptype", typeObject.getLong("id"));
    breakUpMap.put("breakupexplain", explain);
    IFormView view = this.getView();
    List<Long> idList = new ArrayList<>(ids.length);
    for (Object id : ids) {
      // Each parsed id is cast to Long, so the JSON array must yield Long values.
      idList.add((Long)id);
    }
    try {
      // The whole dialog closes after the loop even when some discards failed; the success message
      // appears only when every discard succeeded.
      OperationResult result = this.discardAllInfoTemp(idList, view, breakUpMap);
      if (result.isSuccess()) {
        // 刷新父体界面
        this.getView().getParentView().invokeOperation("refresh");
        this.getView()
            .getParentView()
            .showSuccessNotification(ResManager.loadKDString("实习入职流程成功终止！", "IntShpBreakUpPlugin_2", "hr-heo-formplugin"));
      }
      this.getView().sendFormAction(this.getView().getParentView());
      this.getView().close();
    } catch (Exception e) {
      logger.error(e);
      // Errors here are reported on the parent view with the exception message appended, and the
      // dialog stays open.
      this.getView().getParentView().updateView();
      this.getView()
          .getParentView()
          .showErrorNotification(
              ResManager.loadKDString("终止入职失败！失败原因：", "IntShpBreakUpPlugin_3", "hr-heo-formplugin")
                  + e.getMessage());
      this.getView().sendFormAction(this.getView().getParentView());
    }
  }

  /**
   * 丢弃实习入职单
   *
   * @param pkIds
   * @param iView
   * @param breakUpMap
   * @return
   */
  private OperationResult discardAllInfoTemp(
      List<Long> pkIds, IFormView iView, Map<String, Object> breakUpMap) throws Exception {
    OperationResult result = new OperationResult();
    // Starts as success and turns false if any single discard fails; the loop continues through
    // the remaining ids after a failure.
    result.setSuccess(true);
    for (Long id : pkIds) {
      List<Long> ids = new ArrayList<>();
      ids.add(id);
      OperateOption option = OperateOption.create();
      // 终止流程参数
      option.setVariableValue("breakup", HRJSONUtils.toString(breakUpMap));
      OperationResult opResult;
      // When the parent is the internship bill form, its current bill is discarded directly.
      // Otherwise the parent is treated as a list and "discardlist" gets the single id through
      // "opresource_pkids".
      if ("heo_intshpbill".equals(iView.getParentView().getEntityId())) {
        // 单据入口
        option.setVariableValue("opsource", "opresource_bill");
        opResult = iView.getParentView().invokeOperation("discard", option);
      } else {
        option.setVariableValue("opsource", "opresource_list");
        // The id list holds exactly one id per call, so each record is discarded by its own
        // operation.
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

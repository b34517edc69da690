/*
 * Confirms entry for dispatch bills, splitting the persons into two id arrays passed as custom
 * parameters. "beforeperson" holds those taking effect now and "laterperson" those taking effect
 * later. After binding, labels show the total, each group's count and the count taking effect; a
 * checkbox, disabled when there are no later persons, chooses whether the later group is included.
 * Toggling it recolours the later-group labels and recomputes the effective count. Confirm updates
 * the chosen bills' enroll status, modifier and modify time, makes each person file effective,
 * refreshes and notifies the parent, and closes, inside a required transaction that rolls back on
 * an exception.
 */
package kd.hr.heo.formplugin.web.labdispch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.heo.business.file.dataservice.PersonFileSyncServiceHelper;

/**
 * 派遣单入场确认插件
 */
public class LabDispchEntryConfirmPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(LabDispchEntryConfirmPlugin.class);
    private static final String CONFIRM = "confirm";
    private static final String BTN_CHECKBOX = "checkbox";

    private static final String LBL_ALLPERSON = "allperson";
    /**
     * The before and later keys serve both as custom parameter names holding id arrays and as keys
     * of the labels that display their counts.
     */
    private static final String LBL_BEFOREPERSON = "beforeperson";
    private static final String LBL_LATERPERSON = "laterperson";
    private static final String LBL_LATERDISCRIPTION = "laterdiscription";
    private static final String LBL_BOXDESCRIPTION = "boxdescription";
    private static final String LBL_EFFECTPERSON = "effectperson";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(CONFIRM);
    }


    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        final String fieldKey = e.getProperty().getName();
        try {
            switch (fieldKey) {
                case BTN_CHECKBOX:
                    // Both arrays are read again on every toggle instead of being kept in fields.
                    Object[] fitPersonIds = HRJSONUtils.cast(view.getFormShowParameter().getCustomParam(LBL_BEFOREPERSON), Object[].class);
                    Object[] laterPersonIds = HRJSONUtils.cast(view.getFormShowParameter().getCustomParam(LBL_LATERPERSON), Object[].class);
                    boolean isSelect = (boolean) model.getValue(fieldKey);
                    // Checked: the later labels get the colour #26B175 and the effective count is
                    // before plus later, e.g. 3 + 2 = 5; unchecked: they get #ff7f00 and the count
                    // is before alone, e.g. 3.
                    if (isSelect) {
                        updateLabel("#26B175", String.valueOf(laterPersonIds.length), LBL_LATERPERSON);
                        updateLabel("#26B175", ResManager.loadKDString("人", "LabDispchEntryConfirmPlugin_0", "hr-heo-formplugin", new Object[0]), LBL_LATERDISCRIPTION);
                        updateLabel("#26B175", ResManager.loadKDString("本次立即生效人员档案", "LabDispchEntryConfirmPlugin_1", "hr-heo-formplugin", new Object[0]), LBL_BOXDESCRIPTION);
                        LabelAp effectPersonLbl = createLabel(LBL_EFFECTPERSON, String.valueOf(fitPersonIds.length + laterPersonIds.length));
                        view.updateControlMetadata(LBL_EFFECTPERSON, effectPersonLbl.createControl());
                    } else {
                        updateLabel("#ff7f00", String.valueOf(laterPersonIds.length), LBL_LATERPERSON);
                        updateLabel("#ff7f00", ResManager.loadKDString("人", "LabDispchEntryConfirmPlugin_0", "hr-heo-formplugin", new Object[0]), LBL_LATERDISCRIPTION);
                        updateLabel("#ff7f00", ResManager.loadKDString("本次立即生效人员档案", "LabDispchEntryConfirmPlugin_1", "hr-heo-formplugin", new Object[0]), LBL_BOXDESCRIPTION);
                        LabelAp effectPersonLbl = createLabel(LBL_EFFECTPERSON, String.valueOf(fitPersonIds.length));
                        view.updateControlMetadata(LBL_EFFECTPERSON, effectPersonLbl.createControl());
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e1) {
            // Any exception, such as a missing parameter, is only logged and the labels keep their
            // previous state.
            logger.error(e1);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        try {
            Object[] fitPersonIds = HRJSONUtils.cast(view.getFormShowParameter().getCustomParam(LBL_BEFOREPERSON), Object[].class);
            Object[] laterPersonIds = HRJSONUtils.cast(view.getFormShowParameter().getCustomParam(LBL_LATERPERSON), Object[].class);
            // Total count is the sum of both groups, e.g. 3 before and 2 later show 5.
            LabelAp allPersonLbl = createLabel(LBL_ALLPERSON, String.valueOf(fitPersonIds.length + laterPersonIds.length));
            view.updateControlMetadata(LBL_ALLPERSON, allPersonLbl.createControl());
            LabelAp fitPersonLbl = createLabel(LBL_BEFOREPERSON, String.valueOf(fitPersonIds.length));
            view.updateControlMetadata(LBL_BEFOREPERSON, fitPersonLbl.createControl());
            LabelAp laterPersonLbl = createLabel(LBL_LATERPERSON, String.valueOf(laterPersonIds.length));
            view.updateControlMetadata(LBL_LATERPERSON, laterPersonLbl.createControl());
            if (laterPersonIds.length == 0) {
                // With no later persons, ticking the box could not change the result, so it is
                // disabled.
                this.getView().setEnable(false, BTN_CHECKBOX);
            }
            // The effective count starts at the before count, which is the value shown while the
            // checkbox is unchecked.
            LabelAp effectPersonLbl = createLabel(LBL_EFFECTPERSON, String.valueOf(fitPersonIds.length));
            view.updateControlMetadata(LBL_EFFECTPERSON, effectPersonLbl.createControl());
        } catch (Exception e1) {
            logger.error(e1);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control sControl = (Control) evt.getSource();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (sControl.getKey()) {
            case CONFIRM:
                boolean isSelect = (boolean) model.getValue(BTN_CHECKBOX);
                // The catch marks this handle for rollback and the finally block always closes it.
                TXHandle txHandle = TX.required();
                try {
                    Object[] fitPersonIds = HRJSONUtils.cast(view.getFormShowParameter().getCustomParam(LBL_BEFOREPERSON), Object[].class);
                    if (isSelect) {
                        // 包含滞后生效
                        Object[] laterPersonIds = HRJSONUtils.cast(view.getFormShowParameter().getCustomParam(LBL_LATERPERSON), Object[].class);
                        // Merges both groups into one list, e.g. [1,2] and [3] become [1,2,3],
                        // before saving.
                        List<Object> fitPersonList = arrayToList(fitPersonIds);
                        fitPersonList.addAll(arrayToList(laterPersonIds));
                        this.clickSave(fitPersonList.toArray());
                    } else {
                        // 不含滞后生效
                        this.clickSave(fitPersonIds);
                    }
                } catch (Exception e) {
                    txHandle.markRollback();
                    this.getView().showErrorNotification(ResManager.loadKDString("入场失败, 请稍后再试！", "LabDispchEntryConfirmPlugin_2", "hr-heo-formplugin", new Object[0]));
                    this.getView().sendFormAction(this.getView().getParentView());
                } finally {
                    txHandle.close();
                }
                break;
            default:
                break;
        }
    }


    /**
     * 界面入场
     */
    private void clickSave(Object[] ids) {
        // Only the three fields that are changed are loaded from heo_labdispchbill.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("heo_labdispchbill");
        String select = "enrollstatus,modifier,modifytime";
        // Ids with no matching bill are simply absent from the result, and an empty id array
        // leaves nothing to update.
        DynamicObject[] billDys = helper.query(select, new QFilter[]{new QFilter("id", "in", ids)});
        Arrays.stream(billDys).forEach(billDy -> {
            // Each loaded bill gets enroll status "2" together with the current user and time as
            // modifier and modify time.
            billDy.set("enrollstatus", "2");
            billDy.set("modifier", RequestContext.get().getUserId());
            billDy.set("modifytime", new Date());
        });
        // The status update is saved in one call before any person file is made effective.
        helper.update(billDys);
        // 人员档案立即生效
        for (DynamicObject billDy : billDys) {
            // One call per bill, by its id, with the event entity and bill entity names.
            PersonFileSyncServiceHelper.effectERFile(billDy.getLong("id"), "heo_labdispchevent", "heo_labdispchbill");
        }
        IFormView view = this.getView();
        // The parent list is refreshed and its pending actions are sent before the success message
        // is shown and this popup closes.
        view.getParentView().invokeOperation("refresh");
        view.sendFormAction(view.getParentView());
        view.getParentView().showSuccessNotification(ResManager.loadKDString("入场成功！", "LabDispchEntryConfirmPlugin_3", "hr-heo-formplugin", new Object[0]));
        view.close();
    }

    /**
     * 创建label
     */
    private LabelAp createLabel(String key, String name) {
        // Builds label metadata with only a key and a text, which afterBindData and
        // propertyChanged push to the view to replace the label's content.
        LabelAp lbl = new LabelAp();
        lbl.setKey(key);
        lbl.setName(new LocaleString(name));
        return lbl;
    }

    /**
     * 按指定颜色和文本更新label
     */
    private void updateLabel(String color, String message, String key) {
        IFormView view = this.getView();
        // Unlike createLabel, this also sets a fore colour, then pushes the label to the view
        // under the same key.
        LabelAp labelAp = new LabelAp();
        labelAp.setForeColor(color);
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(message));
        view.updateControlMetadata(key, labelAp.createControl());
    }
    /**
     * 将数组转换为集合
     */
    private List<Object> arrayToList(Object[] objects) {
        // Returns a mutable ArrayList so the caller can addAll the later group to it, which a
        // fixed-size Arrays.asList view would not allow.
        List<Object> result = new ArrayList<>(objects.length);
        for (Object object : objects) {
            result.add(object);
        }
        return result;
    }
}

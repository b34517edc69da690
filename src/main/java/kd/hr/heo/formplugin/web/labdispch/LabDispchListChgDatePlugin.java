/*
 * Changes the entry date of one or more selected dispatch bills from a dialog that is opened with
 * the bill ids in the custom parameter "selectedRowIds". When the dialog opens it shows how many
 * ids were passed and keeps the preview panels hidden until a date is picked; the chosen date is
 * then echoed in a label. Saving checks the date against birthdays and writes it to every selected
 * bill. For bills whose enrollstatus is "-2", it also becomes the start date of the linked history
 * rows. The dialog then refreshes the parent list and closes, and all of these writes run inside
 * the one transaction opened by the click handler.
 */
package kd.hr.heo.formplugin.web.labdispch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.basedata.LabDispchBillHelper;

/**
 * @Description: 变更入场日期插件
 */
public class LabDispchListChgDatePlugin extends HRDynamicFormBasePlugin {

    private static final Log logger = LogFactory.getLog(LabDispchListChgDatePlugin.class);

    private static final String BTN_SAVE = "btn_save";
    private static final String FIELD_NEWEFFECTDATE = "neweffectdate";
    /**
     * History entities whose rows point to a dispatch event through their "ce" field; each gets
     * its startdate moved to the new entry date when a saved bill has enrollstatus "-2".
     */
    private static final String[] changeEntity = {"hers_employeehis", "hers_cmpemphis", "hers_depemphis",
            "hers_empposorgrelhis", "hers_emporgrelallhis", "hers_empentrelhis", "hers_empjobrelhis"};

    /**
     * Only the save button is registered, so click below receives no other control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_SAVE});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // TX.required joins or opens a transaction, so everything clickSave writes (bills and
        // every history entity) commits or rolls back together when the handle closes in finally.
        TXHandle txHandle = TX.required();
        try {
            Control sControl = (Control) evt.getSource();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object[] ids = HRJSONUtils.cast(formShowParameter.getCustomParam("selectedRowIds"), Object[].class);
            if (sControl.getKey().equals(BTN_SAVE)) {
                clickSave(ids);
            }
        } catch (Exception e) {
            // A failure anywhere in saving marks the whole transaction for rollback, so no bill or
            // history row keeps a partial update, and the user gets a generic error.
            txHandle.markRollback();
            logger.error(e);
            this.getView().showErrorNotification(ResManager.loadKDString("变更入场日期失败, 请稍后再试！",
                    "LabDispchListChgDatePlugin_0", "hr-heo-formplugin", new Object[0]));
            this.getView().sendFormAction(this.getView().getParentView());
        }finally {
            txHandle.close();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = getView();
        try {
            // The same custom parameter is read again on save; here it is only counted.
            Object[] ids = HRJSONUtils.cast(view.getFormShowParameter().getCustomParam("selectedRowIds"), Object[].class);
            // Each id is read as a Long, whatever number or text type the JSON gives it.
            List<Long> idList = new ArrayList<>(ids.length);
            for(Object id: ids){
                idList.add(Long.valueOf(String.valueOf(id)));
            }
            setInitDataByList(idList);
        } catch (IOException e1) {
            logger.error(e1);
        }
        // The panels start hidden because the date field is empty after binding; propertyChanged
        // shows them once a date is set.
        view.setVisible(Boolean.FALSE, new String[]{"hidepanel1", "hidepanel2"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IFormView view = getView();
        IDataModel model = getModel();
        String name = e.getProperty().getName();
        if ("neweffectdate".equals(name)) {
            // Clearing the date, including the reset clickSave does after a failed birthday check,
            // hides the panels again.
            if (model.getValue(FIELD_NEWEFFECTDATE) == null) {
                view.setVisible(Boolean.FALSE, new String[]{"hidepanel1", "hidepanel2"});
            } else {
                Date newEffectDate = (Date)model.getValue(FIELD_NEWEFFECTDATE);
                view.setVisible(Boolean.TRUE, new String[]{"hidepanel1", "hidepanel2"});
                Label effectDateLbl = (Label)this.getControl("lbl_effectdate");
                // The label shows only the day, in year-month-day form, and drops any time part.
                effectDateLbl.setText(HRDateTimeUtils.format(newEffectDate, "yyyy-MM-dd"));
            }
        }
    }

    /**
     * Checks the chosen date, then updates the selected bills and afterwards the history rows of
     * their events; a null date or a failed birthday check stops before any write.
     */
    private void clickSave(Object[] ids) {
        IDataModel model = getModel();
        IFormView view = getView();
        Date newEffectDate = (Date) model.getValue(FIELD_NEWEFFECTDATE);
        if (newEffectDate == null) {
            view.showErrorNotification(ResManager.loadKDString("请填写入场日期",
                    "LabDispchListChgDatePlugin_1", "hr-heo-formplugin", new Object[0]));
        } else {
            // 修改入场登记单日期
            HRBaseServiceHelper billHelper = new HRBaseServiceHelper("heo_labdispchbill");
            String billSelect = "effectdate,enrollstatus,modifier,modifytime";
            DynamicObject[] billDys =  billHelper.query(billSelect, new QFilter[]{new QFilter("id", "in", ids)});
            // 判断入场日期是否早于出生日期
            HRBaseServiceHelper baseInfoHelper = new HRBaseServiceHelper("heo_personalinfo");
            // Birthdays are looked up by matching the person field against the same selected ids,
            // and the whole list goes to isEntryDateBeforeBirth; only a true result lets the
            // update go ahead.
            DynamicObject[] personInfoDys = baseInfoHelper.query("birthday", new QFilter[]{new QFilter("person", "in", ids)});
            List<Date> birthdayList = Arrays.stream(personInfoDys).map(dy -> dy.getDate("birthday")).collect(Collectors.toList());
            boolean entryDateValid = LabDispchBillHelper.getInstance().isEntryDateBeforeBirth(birthdayList, newEffectDate);
            if (entryDateValid) {
                List<Long> idList = new ArrayList<>();
                for(int i= 0; i< billDys.length; i++){
                    String enrollStatus = billDys[i].getString("enrollstatus");
                    // Only bills in enrollstatus "-2" have events whose dates must follow; every
                    // bill, whatever its status, still gets the new date and the modifier fields.
                    if("-2".equals(enrollStatus)) {
                        idList.add(billDys[i].getLong("id"));
                    }
                    billDys[i].set("effectdate", newEffectDate);
                    billDys[i].set("modifier", RequestContext.get().getUserId());
                    billDys[i].set("modifytime", new Date());
                }
                // Bills are written before the events are searched; an exception after this point
                // still undoes the write through the transaction in click.
                billHelper.update(billDys);
                // 若有异动，修改异动生效日期
                if(idList.size() != 0){
                    HRBaseServiceHelper eventHelper = new HRBaseServiceHelper("heo_labdispchevent");
                    QFilter billFilter = new QFilter("sourcebill", "in", idList);
                    // Limits matches to events whose source is this bill entity, not to any record
                    // that merely has the same id.
                    QFilter entityFilter = new QFilter("sourceentity", "=", "heo_labdispchbill");
                    DynamicObject[] eventDy = eventHelper.query("id", new QFilter[]{billFilter, entityFilter});
                    DynamicObjectCollection eventCollecion = new DynamicObjectCollection();
                    Collections.addAll(eventCollecion, eventDy);
                    List<Long> eventIdList = eventCollecion.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
                    // 修改异动单信息
                    for(String entityName: changeEntity) {
                        HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(entityName);
                        // Every history row linked to any found event gets the same startdate,
                        // across all seven entities in changeEntity.
                        DynamicObject[] oldDys = hisHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("ce", "in", eventIdList)});
                        for (DynamicObject oldDy : oldDys) {
                            oldDy.set("startdate", newEffectDate);
                        }
                        hisHelper.update(oldDys);
                    }
                }
                // The parent list is refreshed and told of success before this dialog closes.
                view.getParentView().invokeOperation("refresh");
                view.getParentView().showSuccessNotification(ResManager.loadKDString("变更入场日期成功！",
                        "LabDispchListChgDatePlugin_3", "hr-heo-formplugin", new Object[0]));
                // 关闭页面
                view.sendFormAction(view.getParentView());
                view.close();
            } else {
                view.showErrorNotification(ResManager.loadKDString("入场日期不能早于出生日期",
                        "LabDispchListChgDatePlugin_2", "hr-heo-formplugin", new Object[0]));
                // Clearing the date makes the user pick again; until then, the null check at the
                // top rejects any save.
                model.setValue(FIELD_NEWEFFECTDATE, null);
            }
        }
    }

    /**
     * Only the count of selected ids is shown; the ids themselves are not displayed.
     */
    private void setInitDataByList(List<Long> idList) {
        // 设置人数
        Label personCountLbl = (Label) this.getControl("personcount");
        personCountLbl.setText(String.valueOf(idList.size()));
    }

}

/*
 * Runs a dialog that changes the entry (effect) date on labour dispatch bills and checks the new
 * date as it is typed. afterBindData parses selectedRowIds, has LabDispchBillHelper fill the form,
 * and, when opened from a list, caches the first record's old effect date, birthday and dispatch
 * entry time in the page cache as yyyy-MM-dd text. propertyChanged checks neweffectdate. From a
 * list it uses those cached values; from a bill it uses the parent bill's date and a checkDate
 * parameter. Save runs clickSave in a required transaction. clickSave checks the date again
 * against every person's birthday, rewrites the bills, and moves startdate on linked history rows
 * for bills whose enrollstatus is "-2".
 */
package kd.hr.heo.formplugin.web.labdispch;

import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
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
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.basedata.LabDispchBillHelper;

public class LabDispchBillChgDatePlugin extends HRDynamicFormBasePlugin {
    private static final Log logger =  LogFactory.getLog(LabDispchBillChgDatePlugin.class);

    private static final String BTN_SAVE = "btn_save";

    private static final String FIELD_NEWEFFECTDATE = "neweffectdate";

    /**
     * For bills with enrollstatus "-2", rows in each of these seven history entities whose ce
     * points to the bill's dispatch event get startdate set to the new date.
     */
    private static final String[] changeEntity = new String[]{
            "hers_employeehis","hers_cmpemphis","hers_depemphis","hers_empposorgrelhis",
            "hers_emporgrelallhis","hers_empentrelhis","hers_empjobrelhis"};


    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_SAVE});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        final IFormView view =  getView();

        List<Long> idList = new ArrayList<>();

        try {
            Object[] ids = HRJSONUtils.cast(
                    (String)view.getFormShowParameter().getCustomParam("selectedRowIds"), Object[].class);
            for (Object id : ids) {
                idList.add(Long.valueOf(String.valueOf(id)));
            }
            // The dirty flag is taken before setInitDataByBill writes values and is restored
            // afterwards, so opening the dialog does not leave it marked as changed.
            boolean isChanged = getView().getModel().getDataChanged();
            //从业务单据获取记录
            setInitDataByBill(idList);
            // Only a list parent fills the cache, and only ids[0] is looked up, used both as the
            // bill id and as the person id.
            if (view.getParentView() instanceof IListView) {
                HRPageCache pageCache = new HRPageCache(view.getPageId());
                HRBaseServiceHelper billHelper = new HRBaseServiceHelper("heo_labdispchbill");
                DynamicObject billDys = billHelper.queryOriginalOne("effectdate",
                        new QFilter[]{new QFilter("id", "=", ids[0])});

                HRBaseServiceHelper baseInfoHelper = new HRBaseServiceHelper("heo_personalinfo");
                DynamicObject personInfoDys = baseInfoHelper.queryOriginalOne("birthday",
                        new QFilter[]{new QFilter("person", "=", ids[0])});

                HRBaseServiceHelper emplabdispchHelper = new HRBaseServiceHelper("heo_emplabdispch");
                QFilter personFilter = new QFilter("person", "=", ids[0]);
                DynamicObject dipaDy = emplabdispchHelper.queryOriginalOne("dispchentrytime", new QFilter[]{
                        personFilter
                });

                // A null date is cached as null, and the null checks in propertyChanged depend on
                // that.
                String effectDate = billDys.getDate("effectdate") == null ? null :
                        HRDateTimeUtils.format(billDys.getDate("effectdate"), "yyyy-MM-dd");
                String birthday = personInfoDys.getDate("birthday") == null ? null :
                        HRDateTimeUtils.format(personInfoDys.getDate("birthday"), "yyyy-MM-dd");
                String dispchentrytime = dipaDy.getDate("dispchentrytime") == null ? null :
                        HRDateTimeUtils.format(dipaDy.getDate("dispchentrytime"), "yyyy-MM-dd");

                pageCache.put("effectdate", effectDate);
                pageCache.put("birthday", birthday);
                pageCache.put("dispchentrytime", dispchentrytime);
            }

            if (!isChanged) {
                getView().getModel().setDataChanged(false);
            }
        } catch (IOException e1) {
            logger.error(e1);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        HRPageCache pageCache = new HRPageCache(view.getPageId());
        String fieldKey = e.getProperty().getName();

        switch (fieldKey){
            case FIELD_NEWEFFECTDATE:
                // A cleared field needs no checks, so clearing the value after an error ends
                // handling here.
                if (model.getValue(fieldKey) == null) {
                    break;
                } else {
                    Date newEffectDate = (Date) model.getValue(fieldKey);
                    ZoneId zone = ZoneId.systemDefault();
                    LocalDate newLocalDate = LocalDateTime.ofInstant(newEffectDate.toInstant(), zone).toLocalDate();

                    // entryDate reads the same field as newEffectDate, so every later check tests
                    // the date just chosen.
                    Date entryDate = (Date) model.getValue(fieldKey);
                    Date birthDay = null;
                    Date disEntryDate = null;

                    if (view.getParentView() instanceof IListView) {
                        // The cache is only filled from a list parent; from the bill the old date
                        // is the parent bill's own effect date (below).
                        Date oldEffectDate = pageCache.get("effectdate", Date.class);
                        LocalDate oldLocalDate = LocalDateTime.ofInstant(oldEffectDate.toInstant(),zone).toLocalDate();
                        if (oldLocalDate.isEqual(newLocalDate)) {
                            view.showErrorNotification(ResManager.loadKDString("变更后的入场日期不可等于原入场日期!",
                                    "LabDispchBillChgDatePlugin_0", "hr-heo-formplugin", new Object[0]));
                            model.setValue(fieldKey, null);
                            break;
                        }

                        // Birthday and dispatch entry time come from the cache filled in
                        // afterBindData; a null cached value skips the check that uses it.
                        birthDay = pageCache.get("birthday", Date.class);
                        disEntryDate = pageCache.get("dispchentrytime", Date.class);
                    } else {
                        // From a bill, birthday and dispatch entry time arrive as yyyy-MM-dd
                        // strings in the checkDate map.
                        Map<String, String> dateMap =
                                (Map<String, String>) view.getFormShowParameter().getCustomParam("checkDate");
                        Date oldEffectDate = (Date) view.getParentView().getModel().getValue("effectdate");
                        LocalDate oldLocalDate = LocalDateTime.ofInstant(oldEffectDate.toInstant(),zone).toLocalDate();
                        if (oldLocalDate.isEqual(newLocalDate)) {
                            view.showErrorNotification(ResManager.loadKDString("变更后的入场日期不可等于原入场日期!",
                                    "LabDispchBillChgDatePlugin_0", "hr-heo-formplugin", new Object[0]));
                            model.setValue(fieldKey, null);
                            break;
                        }
                        try {
                            // If the map is null or empty, or parsing fails and is only logged,
                            // birthDay and disEntryDate stay null, and only the past-date and
                            // dispatch checks can apply.
                            if (dateMap != null && dateMap.size() != 0) {
                                birthDay = HRDateTimeUtils.parseDate(String.valueOf(dateMap.get("birthday")), "yyyy-MM-dd");
                                disEntryDate = HRDateTimeUtils.parseDate(
                                        String.valueOf(dateMap.get("dispchentrytime")), "yyyy-MM-dd");
                            }
                        } catch (ParseException e1) {
                            logger.error(e1);
                        }
                    }

                    // isComCurrDay compares the new date with one day before now and drives the
                    // past-date tip.
                    boolean isComCurrDay = HRDateTimeUtils.dayBefore(entryDate,
                            HRDateTimeUtils.addDay(new Date(), -1L));

                    // With no birthday, the past-date tip does not stop handling, so the
                    // dispatch-entry check below still runs.
                    if (birthDay == null && isComCurrDay) {
                        view.showTipNotification(ResManager.loadKDString("入场日期早于当前日期，请慎重选择",
                                "LabDispchBillChgDatePlugin_1", "hr-heo-formplugin", new Object[0]));
                    } else if(birthDay != null) {
                        // A date before the birthday is a hard error: the field is cleared and
                        // handling stops.
                        if (HRDateTimeUtils.dayBefore(entryDate, birthDay)) {
                            view.showErrorNotification(ResManager.loadKDString("入场日期不能早于出生日期",
                                    "LabDispchBillChgDatePlugin_2", "hr-heo-formplugin", new Object[0]));
                            model.setValue(fieldKey, null);
                            break;
                        }

                        // The under-16 test gets a one-element list here; clickSave passes all
                        // selected birthdays.
                        boolean isSixteenValid = LabDispchBillHelper.getInstance()
                                .isEntryDateValid(Collections.singletonList(birthDay), entryDate);

                        // Only one tip is shown: the under-16 tip comes before the past-date tip,
                        // and either one skips the dispatch-entry check.
                        if (!isSixteenValid) {
                            view.showTipNotification(ResManager.loadKDString("入场日期早于最早法定工作年龄16岁，请慎重选择",
                                    "LabDispchBillChgDatePlugin_3", "hr-heo-formplugin", new Object[0]));
                            break;
                        } else if (isComCurrDay) {
                            view.showTipNotification(ResManager.loadKDString("入场日期早于当前日期，请慎重选择",
                                    "LabDispchBillChgDatePlugin_1", "hr-heo-formplugin", new Object[0]));
                            break;
                        }
                    }

                    // Reached when no birthday is known, or a birthday is known and neither tip
                    // fired; it warns but keeps the value.
                    if (disEntryDate != null && HRDateTimeUtils.dayBefore(entryDate, disEntryDate)) {
                        view.showTipNotification(ResManager.loadKDString("派遣人员入场日期早于入职派遣公司的日期，请慎重选择",
                                "LabDispchBillChgDatePlugin_4", "hr-heo-formplugin", new Object[0]));
                        break;
                    }
                }
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The bill update and all history updates share this transaction, and any exception rolls
        // them back together.
        TXHandle txHandle = TX.required();
        try{
            Control sControl = (Control)evt.getSource();

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();

            Object[] ids = HRJSONUtils.cast(
                    (String)formShowParameter.getCustomParam("selectedRowIds"), Object[].class);

            if (sControl.getKey().equals(BTN_SAVE)){
                clickSave(ids);
            }
        } catch (Exception e) {
            txHandle.markRollback();
            logger.error(e);
            this.getView().showErrorNotification(ResManager.loadKDString("变更入场日期失败, 请稍后再试！",
                    "LabDispchBillChgDatePlugin_5", "hr-heo-formplugin", new Object[0]));
            this.getView().sendFormAction(this.getView().getParentView());
        } finally {
            txHandle.close();
        }
    }

    private void clickSave(Object[] ids) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        Date newEffectDate = (Date) model.getValue(FIELD_NEWEFFECTDATE);

        // An empty date stops the save with an error before any query runs, so nothing is written.
        if (newEffectDate == null) {
            view.showErrorNotification(ResManager.loadKDString("请填写入场日期", "LabDispchBillChgDatePlugin_6",
                    "hr-heo-formplugin", new Object[0]));
            return;
        }

        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("heo_labdispchbill");
        String billSelect = "effectdate,enrollstatus,modifier,modifytime";
        DynamicObject[] billDys = billHelper.query(
                billSelect, new QFilter[]{new QFilter("id", "in", ids)});

        HRBaseServiceHelper baseInfoHelper = new HRBaseServiceHelper("heo_personalinfo");
        DynamicObject[] personInfoDys = baseInfoHelper.query("birthday",
                new QFilter[]{new QFilter("person", "in", ids)});

        // Birthdays are collected for every selected person, and a single failure blocks the whole
        // save; the same under-16 case is only a tip in propertyChanged.
        List<Date> birthdayList = Arrays.stream(personInfoDys).map(dy -> dy.getDate("birthday"))
                .collect(Collectors.toList());

        boolean entryDateValid = LabDispchBillHelper.getInstance().isEntryDateValid(birthdayList, newEffectDate);

        if (!entryDateValid) {
            view.showErrorNotification(ResManager.loadKDString("入场日期只能选择最小就业年龄16岁之后",
                    "LabDispchBillChgDatePlugin_7", "hr-heo-formplugin", new Object[0]));
            return;
        }

        List<Long> idList = new ArrayList<>();

        // Every selected bill gets the new date, modifier and modify time, but only bills whose
        // status is "-2" are queued for history changes.
        for(int i = 0; i < billDys.length; ++i) {
            String enrollStatus = billDys[i].getString("enrollstatus");
            if ("-2".equals(enrollStatus)) {
                idList.add(billDys[i].getLong("id"));
            }

            billDys[i].set("effectdate", newEffectDate);
            billDys[i].set("modifier", RequestContext.get().getUserId());
            billDys[i].set("modifytime", new Date());
        }
        billHelper.update(billDys);

        // With no bill in status "-2", events and history are not touched.
        if (idList.size() != 0) {
            HRBaseServiceHelper eventHelper = new HRBaseServiceHelper("heo_labdispchevent");
            QFilter billFilter = new QFilter("sourcebill", "in", idList);
            QFilter entityFilter = new QFilter("sourceentity", "=", "heo_labdispchbill");
            DynamicObject[] eventDy = eventHelper.query("id", new QFilter[]{billFilter, entityFilter});
            DynamicObjectCollection eventCollecion = new DynamicObjectCollection();
            Collections.addAll(eventCollecion, eventDy);
            List<Long> eventIdList = eventCollecion.stream().map(dy -> {
                return dy.getLong("id");
            }).collect(Collectors.toList());

            for (String entityName : changeEntity) {
                HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(entityName);

                // Each entity is loaded separately by event id, and every matching row gets the
                // new startdate.
                DynamicObject[] oldDys = hisHelper.loadDynamicObjectArray(
                        new QFilter[]{new QFilter("ce", "in", eventIdList)});

                for (DynamicObject oldDy : oldDys) {
                    oldDy.set("startdate", newEffectDate);
                }

                hisHelper.update(oldDys);
            }
        }

        // The parent list or bill is refreshed so it shows the new effect date before this dialog
        // closes.
        view.getParentView().invokeOperation("refresh");

        view.getParentView().showSuccessNotification(
                ResManager.loadKDString("变更入场日期成功！","LabDispchBillChgDatePlugin_8",
                        "hr-heo-formplugin", new Object[0]));
        view.sendFormAction(view.getParentView());
        view.close();
    }

    /**
     * Delegates to the helper, which fills the form for the parsed ids.
     */
    private void setInitDataByBill(List<Long> idList) {
        LabDispchBillHelper.getInstance().setEntryInfo(this.getView(),idList);
    }
}

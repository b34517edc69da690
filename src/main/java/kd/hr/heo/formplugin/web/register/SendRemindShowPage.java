/*
 * Sends SMS reminders to the pre-enrollment records flagged for reminding, then shows a result
 * page with success and failure counts and exportable rows. The caller passes a map from id to
 * IsNotEnum. allSendRemind picks the ids whose code is 1 and sends to them. It then marks every
 * failed id as NOT in the same map and picks again, which leaves only the ids that succeeded. Only
 * those records get a new remind date. Every record loaded before sending still becomes an export
 * row, and that row's result and reason come from the updated map and the SMS result map.
 */
package kd.hr.heo.formplugin.web.register;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.basedata.FootPrintRecodeServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.common.checkenum.IsNotEnum;
import kd.hr.heo.common.util.ResultPageUtil;
import kd.hr.heo.formplugin.web.infocollection.SendMessage;

/**
 * description 批量发送提醒的结果页面
 */
public class SendRemindShowPage extends HRDynamicFormBasePlugin {

    /**
     * Any exception in allSendRemind is logged here instead of being shown.
     */
    private static final Log logger = LogFactory.getLog(SendRemindShowPage.class);

    /**
     * description：全部提醒后给出提醒结果
     */
    public void allSendRemind(Object object, IFormView iView) {
        try {
            // The incoming object is serialized to JSON and parsed back, which turns it into a
            // HashMap from string id to IsNotEnum. This map is changed in place below.
            HashMap<String, IsNotEnum> isRemind = (HashMap) HRJSONUtils.cast(HRJSONUtils.toString(object), HashMap.class, new Class[]{String.class, IsNotEnum.class});
            //筛选出全部提醒的数据
            Object[] objects = nofit(isRemind);
            // The footprint is saved for every selected id before any message is sent.
            FootPrintRecodeServiceHelper.saveBPRecord(objects, "1100", "1");
            // These records are loaded before sending, so the export below covers failed ids as
            // well as successful ones.
            DynamicObject[] dynamicObjects = PreEnrollServiceHelper.getPreEenrollInfo(objects);
            //发送提醒
            Map<String, String> shortMessageResult = SendMessage.sendShortMassageRemind(objects);
            //发送成功的人数
            Integer fit = objects.length;
            //失败人的数量
            Integer noFig = 0;
            //把提醒失败的id标记为未提醒
            for (Map.Entry<String, String> entry : shortMessageResult.entrySet()) {
                // Only entries whose value is not "success" count as failures. Each one moves one
                // from fit to noFig. Example: 5 selected ids with 2 failures give fit 3 and noFig
                // 2.
                if (!"success".equals(entry.getValue())) {
                    noFig++;
                    fit--;
                    // Marking an id NOT keeps it out of the second selection and makes its export
                    // row read as a failure.
                    isRemind.put(entry.getKey(), IsNotEnum.NOT);
                }
            }
            //重新筛选提醒成功的数据
            Object[] objectsResult = nofit(isRemind);
            DynamicObject[] ResultDynamicObjects = PreEnrollServiceHelper.getPreEenrollInfo(objectsResult);
            // Every successful record gets the current time as its remind date, and all of them
            // are saved together.
            for (DynamicObject dynamicObject : ResultDynamicObjects) {
                dynamicObject.set("remindDate", new Date());
            }
            //更新提醒时间
            PreEnrollServiceHelper.updateAll(ResultDynamicObjects);
            List<HRExportHeadObject> headDataList = getAuditHeadDataList();
            //将数据封装成List<Map<String,Object>>类型
            List<Map<String,Object>> exportDataList = getTemplateExportDataList(dynamicObjects, isRemind, shortMessageResult);
            //新建一个form页面，返回提醒结果页面
            FormShowParameter formShowParameter = ResultPageUtil.getResultPage( String.valueOf(fit),
                    ResManager.loadKDString("提醒成功", "SendRemindShowPage_0", "hr-heo-formplugin", new Object[0]),
                    String.valueOf(noFig),
                    ResManager.loadKDString("提醒失败", "SendRemindShowPage_1", "hr-heo-formplugin", new Object[0]),
                    ResManager.loadKDString("提醒结果", "SendRemindShowPage_2", "hr-heo-formplugin", new Object[0]),
                    exportDataList,
                    headDataList,null);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_result"));
            formShowParameter.setCaption(ResManager.loadKDString("提醒结果", "SendRemindShowPage_2", "hr-heo-formplugin", new Object[0]));
            // The page is shown in the parent of the given view. sendFormAction then sends the
            // parent's queued action through that view.
            iView.getParentView().showForm(formShowParameter);
            iView.sendFormAction(iView.getParentView());
        } catch (Exception e) {
            logger.error(e);
        }
    }


    /**
     * Collects the keys whose flag has code 1, in HashMap iteration order. An empty map gives an
     * empty array.
     */
    public Object[] nofit(HashMap<String, IsNotEnum> isRemind) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, IsNotEnum> entry : isRemind.entrySet()) {
            if (entry.getValue().getCode() == 1) {
                list.add(entry.getKey());
            }
        }
        return list.toArray();
    }

    public Object[] hashMapToArray(HashMap<String, IsNotEnum> isRemind) {
        // Returns every key whatever its flag, with the list presized to the map size.
        List<Object> list = new ArrayList<>(isRemind.size());
        for (Map.Entry<String, IsNotEnum> entry : isRemind.entrySet()) {
            list.add(entry.getKey());
        }
        return list.toArray();
    }

    /**
     * description 导出提醒结果页面模板
     */
    private List<HRExportHeadObject> getAuditHeadDataList(){
        List<HRExportHeadObject> headdatalist = getBaseHeadDataList();
        // Two columns are appended after the base columns. Their keys, remindResult and reason,
        // must match the row keys written in getTemplateExportDataList.
        headdatalist.add(new HRExportHeadObject("remindResult",ResManager.loadKDString("提醒结果", "SendRemindShowPage_2", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("reason",ResManager.loadKDString("失败原因", "SendRemindShowPage_17", "hr-heo-formplugin", new Object[0])));
        return headdatalist;
    }


    private List<HRExportHeadObject> getBaseHeadDataList(){
        List <HRExportHeadObject> headdatalist = new ArrayList<> ();
        // Each column key is also the key of a row map. Dotted keys such as "aadminorg.name" are
        // the same property paths that are read from each record.
        headdatalist.add (new HRExportHeadObject ("name", ResManager.loadKDString("姓名","SendRemindShowPage_5","hr-heo-formplugin",new Object[0])));
        headdatalist.add (new HRExportHeadObject ("mobile", ResManager.loadKDString("手机号","SendRemindShowPage_6","hr-heo-formplugin",new Object[0])));
        headdatalist.add (new HRExportHeadObject ("email", ResManager.loadKDString("邮箱","SendRemindShowPage_7","hr-heo-formplugin",new Object[0])));
        headdatalist.add (new HRExportHeadObject ("aadminorg.name",ResManager.loadKDString("预入职部门","SendRemindShowPage_8","hr-heo-formplugin",new Object[0])));
        headdatalist.add (new HRExportHeadObject ("aposition.name",ResManager.loadKDString("预入职岗位","SendRemindShowPage_9","hr-heo-formplugin",new Object[0])));
        headdatalist.add (new HRExportHeadObject ("ajob.name",ResManager.loadKDString("预入职职位","SendRemindShowPage_10","hr-heo-formplugin",new Object[0])));
        headdatalist.add (new HRExportHeadObject ("effectdate", ResManager.loadKDString("预入职日期","SendRemindShowPage_11","hr-heo-formplugin",new Object[0])));
        headdatalist.add (new HRExportHeadObject ("enrollstatus", ResManager.loadKDString("入职状态","SendRemindShowPage_12","hr-heo-formplugin",new Object[0])));
        headdatalist.add (new HRExportHeadObject ("preenrollstatus.statusname",ResManager.loadKDString("预入职跟踪状态","SendRemindShowPage_13","hr-heo-formplugin",new Object[0])));
        return headdatalist;
    }

    /**
     * description 导出提醒结果模板
     */
    private List<Map<String,Object>> getTemplateExportDataList(DynamicObject[] dynamicObjects, HashMap<String, IsNotEnum> isFlag,
                                                               Map<String, String> reason) {
        // Builds one row per loaded record, with columns in the order of the head list.
        List<Map<String, Object>> exportdatalist = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", dynamicObject.getString("name"));
            map.put("mobile", dynamicObject.getString("mobile"));
            map.put("email", dynamicObject.getString("email"));
            map.put("aadminorg.name", dynamicObject.getString("aadminorg.name"));
            map.put("aposition.name", dynamicObject.getString("aposition.name"));
            map.put("ajob.name", dynamicObject.getString("ajob.name"));
            // The effective date is written as text in yyyy-MM-dd form.
            map.put("effectdate", HRDateTimeUtils.format(dynamicObject.getDate("effectdate"), "yyyy-MM-dd"));
            //将字符编码转换为人员入职状态
            switch (dynamicObject.getString("enrollstatus")) {
                case "1":
                    map.put("enrollstatus", ResManager.loadKDString("待入职", "SendRemindShowPage_14", "hr-heo-formplugin", new Object[0]));
                    break;
                case "2":
                    map.put("enrollstatus", ResManager.loadKDString("已入职", "SendRemindShowPage_15", "hr-heo-formplugin", new Object[0]));
                    break;
                case "-1":
                    map.put("enrollstatus", ResManager.loadKDString("终止入职", "SendRemindShowPage_16", "hr-heo-formplugin", new Object[0]));
                    break;
                default:
                    break;
            }
            map.put("preenrollstatus.statusname", dynamicObject.getString("preenrollstatus.statusname"));
            // A flag with code 0 marks a failed reminder. Its reason is the SMS result for the
            // same id, while successful rows get an empty reason. Every record's id must be a key
            // in isFlag.
            if (isFlag.get(dynamicObject.getString("id")).getCode() == 0) {
                map.put("remindResult", ResManager.loadKDString("失败","SendRemindShowPage_18","hr-heo-formplugin",new Object[0]));
                map.put("reason", reason.get(dynamicObject.getString("id")));
            } else {
                map.put("remindResult", ResManager.loadKDString("成功","SendRemindShowPage_19","hr-heo-formplugin",new Object[0]));
                map.put("reason", "");
            }
            exportdatalist.add(map);
        }
        return exportdatalist;
    }

}

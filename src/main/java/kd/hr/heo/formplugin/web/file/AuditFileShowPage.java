/*
 * Opens the follow-up pages for pre-enrolled people after a materials check, and runs the batch
 * audit. showAuditFilePage turns a map of id to IsNotEnum into the ids whose code is 1.
 * auditFileInfo re-checks each of those ids against the heo_reoebpFile page inside one
 * transaction: people who fail are set back to ToBReSubmitted, and people who pass get an employee
 * number, status 1060, Approved, a person-file record, a labor contract and a log entry. It then
 * builds an export table and a result page whose re-invite operation names showResultInvitePage.
 * The other public methods each open one target form on the parent of the given view, with a close
 * callback to this plugin.
 */
package kd.hr.heo.formplugin.web.file;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.basedata.EnrollPersonInfoServiceHelper;
import kd.hr.heo.business.basedata.FootPrintRecodeServiceHelper;
import kd.hr.heo.business.collab.dataservice.SendCollabAsgnServiceHelper;
import kd.hr.heo.business.factory.PreEntryValidateFactory;
import kd.hr.heo.business.file.dataservice.LaborContractServiceHelper;
import kd.hr.heo.business.file.dataservice.PersonFileSyncServiceHelper;
import kd.hr.heo.business.file.dataservice.PreEntryFileDataServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.business.register.dataservice.PreOEOPLogServiceHelper;
import kd.hr.heo.business.validate.service.IPreEntryValidateService;
import kd.hr.heo.common.checkenum.CheckStatusEnum;
import kd.hr.heo.common.checkenum.IsNotEnum;
import kd.hr.heo.common.checkenum.SegmentEnum;
import kd.hr.heo.common.exception.HEOValidateException;
import kd.hr.heo.common.util.ResultPageUtil;

public class AuditFileShowPage extends HRDynamicFormBasePlugin {

    private static final Log logger = LogFactory.getLog(AuditFileShowPage.class);

    /**
     * 展示未检测通过的 入职邀约的页面
     *
     * @param object
     * @param iView
     */
    public void showFailInvitePage(Object object, IFormView iView){
        Boolean flag = true;
        Long id = (Long) object;
        // The single id is wrapped in a one-element array so the invite form receives
        // selectedRowIds in the same array form as a batch.
        Object[] objects = {id};
        DynamicObject dynamicObject = PreEnrollServiceHelper.getPreEenrollInfo(id);
        // 判断是否已发送过入职邀约
        if (dynamicObject.getString("preenrollstatus.preenrollstatusid").equals("1030")){
            flag = true;
        }else{
            flag = false;
        }
        // Status id 1030 opens the invite form directly with this one id. Any other status first
        // asks whether to send again, and the answer is routed under the callback key
        // sendregister.
        if(flag){
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("heo_sendcollinvite");
            try {
                showParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(objects));
            } catch (IOException e) {
                // A serialization failure is only logged; the form still opens, but without
                // selectedRowIds.
                logger.error(e);
            }
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCloseCallBack(new CloseCallBack(this,"heo_sendcollinvite"));
            iView.getParentView().showForm(showParameter);
            // Sends the parent view's queued action, the form just added to it, out through this
            // view so it reaches the client.
            iView.sendFormAction(iView.getParentView());
        }else {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("sendregister");
            iView.getParentView().showConfirm(ResManager.loadKDString("已对该人员发送过登记邀约，是否重新发送?", "AuditFileShowPage_0", "hr-heo-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo,ConfirmTypes.Default,confirmCallBacks);
            // Same as above, for the confirm dialog queued on the parent view.
            iView.sendFormAction(iView.getParentView());
        }
    }

    // 显示检测通过到检测结果页面进行重新邀约
    public void showResultInvitePage(Object object, IFormView iView){
        try {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("heo_sendcollinvite");
            // Unlike showFailInvitePage, the argument is serialized as given, so callers pass the
            // id array themselves.
            showParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(object));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCloseCallBack(new CloseCallBack(this,"heo_sendcollinvite"));
            iView.getParentView().showForm(showParameter);
            iView.sendFormAction(iView.getParentView());
        }catch (Exception e){
            // Any failure is logged; if it happens before showForm, no form opens.
            logger.error(e);
        }
    }

    // 检测成功后展示发送协作页面
    public void showSuccessCollabPage(Object object, IFormView iView){
        Long id = (Long) object;
        Object[] objects = {id};
        DynamicObject[] dynamicObjects = SendCollabAsgnServiceHelper.getSendAsgns(objects);
        String page = "";
        FormShowParameter showParameter = new FormShowParameter();
        // Existing send assignments for this person lead to a modal confirmation form; none lead
        // to the send form in a new tab. The chosen form id also keys the close callback.
        if(dynamicObjects.length > 0){
            page = "heo_sendcollabaffirm";
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
        }else {
            page = "heo_sendcollab";
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        }
        // 打开单据列表
        showParameter.setFormId(page);

        try {
            showParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(objects));
        } catch (IOException e) {
            // Only the message is logged, and the form opens without selectedRowIds.
            logger.error(e.getMessage());
        }
        showParameter.setCloseCallBack(new CloseCallBack(this,page));
        iView.getParentView().showForm(showParameter);
    }

    // 打开检测成功在入职办理页面进行处理
    public void showSuccessProcessingPage(Object object, IFormView iView){
        Long id = (Long) object;
        // The name is looked up by the same id and only feeds the tab caption.
        String personName = EnrollPersonInfoServiceHelper.getPersonName(id);
        openEnrollBillPage(id.toString(),personName,iView);
    }
    private void openEnrollBillPage(String personId,String personName,IFormView iView) {
        FormShowParameter showParameter = new FormShowParameter();
        // 设为编辑状态
        showParameter.setFormId("heo_enrollhandlebill");
        // The enrollment bill opens editable in a new main tab, with the person id passed as text
        // under person.
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("person",personId);
        // The caption is the localized bill label, a dash and the person's name.
        showParameter.setCaption(ResManager.loadKDString("入职单据", "AuditFileShowPage_1", "hr-heo-formplugin", new Object[0])
                            + " - " +personName);
        showParameter.setCloseCallBack(new CloseCallBack(this, "heo_enrollhandlebill"));
        iView.getParentView().showForm(showParameter);
    }

    // 呈现入职材料已检测页面
    public void showAuditFilePage(Object object, IFormView iView){
        // The argument is serialized and parsed back into a String to IsNotEnum map. A parse error
        // is logged and nobody is audited.
        try {
            // 将json数据转为Map，获取各人员是否可审核
            HashMap<String, IsNotEnum> isAudit = (HashMap<String, IsNotEnum>) HRJSONUtils.cast(
                    HRJSONUtils.toString(object), HashMap.class, new Class[]{String.class, IsNotEnum.class});

            // 获取可继续操作的执行信息
            Object[] objects = auditNofit(isAudit);
            // 对可审核的人员进行审核
            auditFileInfo(objects, iView);
        } catch (IOException e) {
            logger.error(e);
        }
    }

    // 筛选出可审核的人员id
    public Object[] auditNofit(HashMap<String, IsNotEnum> isAudit){
        // Keeps the ids whose flag code is 1; for example, {a:1, b:0, c:1} yields a and c. The
        // order follows HashMap iteration, not input order.
        List<Object> list = new ArrayList<>();
        Iterator<Map.Entry<String,IsNotEnum>> it = isAudit.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String,IsNotEnum> entry = it.next();
            if(entry.getValue().getCode() == 1){
                list.add(entry.getKey());
            }
        }
        return list.toArray();
    }

    /**
     * Audits the given ids and then shows a summary page. The batch footprint 1090 is written
     * before the transaction handle below is opened. Ids may be String or Long, since each one is
     * converted with Long.valueOf on its text.
     */
    public void auditFileInfo(Object[] objects, IFormView iView){
        // 记录操作足迹
        FootPrintRecodeServiceHelper.saveBPRecord(objects, "1090", "1");
        // 初始化数值
        Integer fig = 0;
        // fig counts people who pass and noFig people who fail. isAudit records each id's outcome,
        // which the export table later reads.
        Integer noFig = 0;
        HashMap<String,IsNotEnum> isAudit = new HashMap<>();

        // 查询预入职信息
        DynamicObject[] dynamicObjects = PreEnrollServiceHelper.getPreEenrollInfo(objects);
        // The export rows were read before the loop changes any status, so the table shows values
        // from before this audit. The required transaction covers every per-person update in the
        // loop.
        TXHandle txHandle = TX.required();
        try {
            // 循环需要审核的人员id
            for (Object onbrdId : objects){
                // 根据Id查询到预入职人员数据，并进行单页检测
                Map<String,Map<String,Object>> handleCheckResult = checkDataByPageKey("heo_reoebpFile", Long.valueOf(onbrdId.toString()));
                // 判断单页检测是否通过
                if(pageCheckResult(handleCheckResult)){
                    // A true result means the check did not pass: the person is sent back for
                    // resubmission and counted as a failure.
                    PreEnrollServiceHelper.updateTSPStatus(onbrdId,"ToBReSubmitted");
                    noFig++;
                    isAudit.put(onbrdId.toString(), IsNotEnum.NOT);
                }else {
                    // The footprint helper takes an array, so the single id is wrapped.
                    Object[] onbrdIds = {onbrdId};
                    // 根据预入职id查询到入职信息
                    DynamicObject enrollInfo = EnrollPersonInfoServiceHelper.getEnrollInfo(Long.valueOf(onbrdId.toString()));
                    // The employee number is generated from the code rule and the enroll info,
                    // then stored as empnumber before any status changes.
                    String empNumber = getEmpNumber(Long.valueOf(onbrdId.toString()),enrollInfo);
                    EnrollPersonInfoServiceHelper.updateInfo(Long.valueOf(onbrdId.toString()), "empnumber", empNumber);
                    // 记录入职办理足迹
                    FootPrintRecodeServiceHelper.saveBPRecord(onbrdIds, "1060", "1");
                    // 更改预入职人员的入职状态
                    PreEnrollServiceHelper.updatePreEnrollStatus(onbrdId,"1060");
                    // After the tracking status is set, the person file is synced, a labor
                    // contract is created and an operation log is written under the current user
                    // id, in that order.
                    PreEnrollServiceHelper.updateTSPStatus(onbrdId,"Approved");

                    // 保存或更新入职信息自动生成花名册人员信息
                    PersonFileSyncServiceHelper.saveOrUpdatePreenrollToPersonFile(Long.valueOf(onbrdId.toString()));
                    // 生成劳动合同
                    LaborContractServiceHelper.newContractBill(Long.valueOf(onbrdId.toString()));
                    // 获取当前执行操作人员id
                    String userId = RequestContext.get().getUserId();
                    // 记录操作日志
                    PreOEOPLogServiceHelper.savePerOEOLog("2","",Long.valueOf(onbrdId.toString()),Long.valueOf(userId));
                    // For example, three ids with two passing leave fig at 2 and noFig at 1.
                    fig++;
                    isAudit.put(onbrdId.toString(), IsNotEnum.IS);
                }
            }

            // 获取表头信息
            List<HRExportHeadObject> headDataList = getAuditHeadDataList();

            // 获取导出数据
            List<Map<String,Object>> exportDataList = getTemplateExportDataList(dynamicObjects, isAudit,
                    ResManager.loadKDString("该预入职人员还有未检测通过的信息", "AuditFileShowPage_2", "hr-heo-formplugin", new Object[0]));
            // 获取操作信息
            Map<String,Map<String,Object>> OpParameters = getAuditOp(objects);

            // The counts are passed as text, each followed by its localized message, together with
            // the export rows, the column heads and the re-invite operation.
            FormShowParameter formShowParameter = ResultPageUtil.getResultPage(String.valueOf(fig),
                    ResManager.loadKDString("人审核通过，已为你转至入职办理环节", "AuditFileShowPage_3", "hr-heo-formplugin", new Object[0]),String.valueOf(noFig),ResManager.loadKDString("人审核不通过，请返回修改或", "AuditFileShowPage_4", "hr-heo-formplugin", new Object[0]),
                    ResManager.loadKDString("审核结果", "AuditFileShowPage_5", "hr-heo-formplugin", new Object[0]),exportDataList,headDataList,OpParameters);
            // The close callback key heo_result lets this plugin tell when the result page was
            // closed.
            formShowParameter.setCloseCallBack(new CloseCallBack(this,"heo_result"));
            formShowParameter.setCaption(ResManager.loadKDString("审核结果", "AuditFileShowPage_5", "hr-heo-formplugin", new Object[0]));
            iView.getParentView().showForm(formShowParameter);
            iView.sendFormAction(iView.getParentView());
        }catch (Exception e){
            logger.error(e);
            // Rollback is marked and the error is passed on to the caller; the result page is not
            // shown.
            txHandle.markRollback();
            throw new RuntimeException(e);
        }finally {
            // The handle is closed on both paths; when markRollback was called, the loop's updates
            // are undone on close.
            txHandle.close();
        }
    }

    /**
     * 根据编码规则生成工号并赋值
     *
     * @param enrollInfo    入职信息
     * @return
     */
    private String getEmpNumber(Long personId, DynamicObject enrollInfo){
        // The code rule of heo_billenrollinfo_edit is selected with the enroll info, and the
        // number is then generated from that rule and the same data.
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("heo_billenrollinfo_edit",enrollInfo,null);
        return CodeRuleServiceHelper.
                getNumber(codeRuleInfo, enrollInfo);
    }

    /**
     * 获取结果页操作按钮信息
     *
     * @param objects
     * @return
     */
    public Map<String,Map<String,Object>> getAuditOp(Object[] objects) throws IOException {
        // 定义操作、操作信息
        Map<String,Map<String,Object>> map = new HashMap<>();
        // 获取重新邀约传参
        Map<String,Object> AuditOpMap = ResultPageUtil.packingOp("kd.hr.heo.formplugin.web.file.AuditFileShowPage", "showResultInvitePage", objects);
        // The localized label is the key, so the result page gets one operation whose packed data
        // names this class, showResultInvitePage and the audited ids.
        map.put(ResManager.loadKDString("重新邀约", "AuditFileShowPage_6", "hr-heo-formplugin", new Object[0]), AuditOpMap);
        return map;
    }

    /**
     * 根据页面key进行检测
     *
     * @param pageKey
     * @param onbrdId
     * @return
     */
    private Map<String,Map<String, Object>> checkDataByPageKey(String pageKey, Long onbrdId) {
        // 获取登记信息
        DynamicObject dynamicObject = PreEnrollServiceHelper.getPreEenrollInfo(onbrdId);
        // The person's org and onboarding type are read so the validator can pick the rules that
        // apply to them.
        Long hubuId = dynamicObject.getLong("org.id");
        // 入职类型id
        Long onbrdTypeId = dynamicObject.getLong("onbrdtype.id");

        Map<String, Object> params = new HashMap<>();
        params.put("org", hubuId);
        params.put("typeId", onbrdTypeId);
        params.put("personId", onbrdId);
        // The segment is always the register stage, so only register-stage checks are requested.
        params.put("segment", SegmentEnum.REGISTER.getName());

        // 根据页面key获取页面所有的字段信息
        Map<String,Object> dataMap = PreEntryFileDataServiceHelper.pageDataMap(pageKey,onbrdId);
        // The page's field values for this person are handed to the validator as dataMap.
        params.put("dataMap", dataMap);

        IPreEntryValidateService preEntryValidateService = PreEntryValidateFactory.getPreEntryValidateService();
        Map<String,Map<String, Object>> handleCheckResult = null;
        // A HEOValidateException is logged, and the result then stays null.
        try {
            handleCheckResult = preEntryValidateService.getRegisterCheckResult(params);
        } catch (HEOValidateException e) {
            logger.error(e.getMessage());
        }
        return handleCheckResult;
    }

    /**
     * 判断页面检测结果
     *
     * @param handleCheckResult
     * @return
     */
    private Boolean pageCheckResult(Map<String,Map<String, Object>> handleCheckResult) {
        Boolean checkResult = false;
        if (handleCheckResult == null) {
            return true;
        }
        // The loop never stops early. An empty map leaves false, so a check with no entries counts
        // as passed; PASS followed by any other status gives true.
        for (Map.Entry<String,Map<String, Object>> entry : handleCheckResult.entrySet()){
            // A check passes only when every entry's status is PASS; one non-PASS entry makes this
            // true, which callers read as "not passed". A null map from a failed check counts as
            // not passed.
            if(!entry.getValue().get("status").equals(CheckStatusEnum.PASS)){
                checkResult = true;
            }
        }
        return checkResult;
    }

    /**
     * 返回表格表头
     *
     * @return  headdatalist 表头
     */
    private List<HRExportHeadObject> getAuditHeadDataList() {
        // Nine base columns plus isaudit and reason make eleven. Each key matches a key that
        // getTemplateExportDataList puts in its rows.
        List<HRExportHeadObject> headdatalist = getBaseHeadDataList();
        headdatalist.add(new HRExportHeadObject("isaudit",
                ResManager.loadKDString("是否可审核", "AuditFileShowPage_7", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("reason",
                ResManager.loadKDString("不可审核原因", "AuditFileShowPage_8", "hr-heo-formplugin", new Object[0])));
        return headdatalist;
    }

    /**
     * 返回表格基础表头
     *
     * @return  headdatalist 表头
     */
    private List<HRExportHeadObject> getBaseHeadDataList() {
        // Column order here is the order shown in the result table; keys use the same dotted paths
        // as the row maps.
        List<HRExportHeadObject> headdatalist = new ArrayList<>();
        headdatalist.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "AuditFileShowPage_9", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("mobile", ResManager.loadKDString("手机号", "AuditFileShowPage_10", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("email", ResManager.loadKDString("邮箱", "AuditFileShowPage_11", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("aadminorg.name", ResManager.loadKDString("预入职部门", "AuditFileShowPage_12", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("aposition.name", ResManager.loadKDString("预入职岗位", "AuditFileShowPage_13", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("ajob.name", ResManager.loadKDString("预入职职位", "AuditFileShowPage_14", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("effectdate", ResManager.loadKDString("预入职日期", "AuditFileShowPage_15", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("enrollstatus", ResManager.loadKDString("入职状态", "AuditFileShowPage_16", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("preenrollstatus.statusname", ResManager.loadKDString("预入职跟踪状态", "AuditFileShowPage_17", "hr-heo-formplugin", new Object[0])));
        return headdatalist;
    }

    /**
     * 返回表格数据
     *
     * @param dynamicObjects 接收数据
     * @return
     */
    private List<Map<String,Object>> getTemplateExportDataList(DynamicObject[] dynamicObjects,HashMap<String, IsNotEnum> isDelete,String reason) {
        // Builds one row per pre-enrollment record. isDelete is read by the record id as text, so
        // each record needs an entry; auditFileInfo adds one for every id it audits.
        List<Map<String,Object>> exportdatalist = new ArrayList<>(dynamicObjects.length);
        for(DynamicObject dynamicObject : dynamicObjects){
            Map<String,Object> map = new HashMap<>();
            map.put("name",dynamicObject.getString("name"));
            map.put("mobile",dynamicObject.getString("mobile"));
            map.put("email",dynamicObject.getString("email"));
            map.put("aadminorg.name",dynamicObject.getString("aadminorg.name"));
            map.put("aposition.name",dynamicObject.getString("aposition.name"));
            map.put("ajob.name",dynamicObject.getString("ajob.name"));
            // The effective date is formatted as yyyy-MM-dd text.
            map.put("effectdate",HRDateTimeUtils.format(dynamicObject.getDate("effectdate"),"yyyy-MM-dd"));

            // 判断入职状态
            switch (dynamicObject.getString("enrollstatus")){
                // Status 1, 2 and -1 map to localized labels; any other value leaves enrollstatus
                // out of the row.
                case "1": map.put("enrollstatus",ResManager.loadKDString("待入职", "AuditFileShowPage_18", "hr-heo-formplugin", new Object[0]));
                    break;
                case "2": map.put("enrollstatus",ResManager.loadKDString("已入职", "AuditFileShowPage_19", "hr-heo-formplugin", new Object[0]));
                    break;
                case "-1": map.put("enrollstatus",ResManager.loadKDString("终止入职", "AuditFileShowPage_20", "hr-heo-formplugin", new Object[0]));
                    break;
            }

            map.put("preenrollstatus.statusname",dynamicObject.getString("preenrollstatus.statusname"));

            // 是否可审核
            map.put("isaudit",isDelete.get(dynamicObject.getString("id")).getValue());
            // 判断是否可审核及不可审核原因
            if(isDelete.get(dynamicObject.getString("id")).getCode() == 0){
                // Rows with code 0 get the shared reason text passed in; any other code gets an
                // empty string.
                map.put("reason",reason);
            }else{
                // 可审核
                map.put("reason","");
            }
            exportdatalist.add(map);
        }
        return exportdatalist;
    }
}

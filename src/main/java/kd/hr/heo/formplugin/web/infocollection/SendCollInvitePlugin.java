/*
 * Drives a dialog that invites selected pre-enrollment candidates to complete their onboarding
 * information by email, by SMS, or both. Selected ids arrive as JSON custom parameters, are
 * gathered into onBrdUserSet, shown as a panel of head images with names, and kept between events
 * as JSON in the page cache under "onBrdUserSet". Each later handler reloads that cached set first
 * and writes it back after a change. Placeholder labels append tokens to the email rich text or
 * the SMS text area, and two panels switch between a fixed completion date and an offset from each
 * effect date. The send button runs sendCollinvite, which registers users, sends messages, updates
 * records and opens a result page whose closing also closes this dialog.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.customControl.CustomImageAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.basedata.FootPrintRecodeServiceHelper;
import kd.hr.heo.business.infocollection.PortalUserServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.business.register.dataservice.SendRegisterinviteServceHelper;
import kd.hr.heo.common.util.ResultPageUtil;

public class SendCollInvitePlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(SendCollInvitePlugin.class);
    private static final String EMAIL = "email";
    /**
     * Selected pre-enrollment ids as strings. Handlers after the initial load replace this field
     * with the copy decoded from the page cache before using it, so the cached JSON is what
     * carries the selection from one event to the next.
     */
    private Set<String> onBrdUserSet = new HashSet<>();

    private static final String HR_HEO_FORMPLUGIN =  "hr-heo-formplugin";

    /**
     * Checkbox key; while it is ticked, the template basedata field KEY_MODEL is visible and
     * required.
     */
    private static final String KEY_MODEL_BOX = "modelbox";
    private static final String KEY_MODEL = "model";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"fixationdateflex","notsameflex",
                "emailnamelabel", "emailcompanylabel", "emailfinishdatelabel",
                "emailphonelabel","emailpasswordlabel", "emailloginaddresslabel",
                "massagenamelabel", "massagecompanylabel", "massagefinishdatelabel",
                "massagephonelabel","massagepasswordlabel", "massageloginaddresslabel",
                "imageap"});
        addItemClickListeners("toolbarap");
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        // Called for its side effect of filling onBrdUserSet from the show parameters; the
        // returned array is not used here.
        getIds(formShowParameter);

        FlexPanelAp imagePanelAp = createSelectedStaffPanelAp(onBrdUserSet);
        Map<String, Object> footPrintMap = new HashMap<>();
        footPrintMap.put("id", "flexselectedstaff");
        footPrintMap.put("items", imagePanelAp.createControl().get("items"));
        e.getItems().add(footPrintMap);

    }
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if(key.contains("morelabel")) {
            Label label = new Label();
            label.setKey(e.getKey());
            label.setView(this.getView());
            label.addClickListener(this);
            e.setControl(label);
        }else if (key.contains("headimage")) {
            Image image = new Image();
            image.setKey(e.getKey());
            image.setView(this.getView());
            image.addClickListener(this);
            e.setControl(image);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getModel().setValue("textareafield", ResManager.loadKDString("Hi,{名称},欢迎加入{企业简称}！请于{完成日期}前使用手机号:{手机号},密码:{密码},登录:{候选人登录地址} ,完善你的入职个人信息,谢谢！",
                "SendCollInvitePlugin_35", HR_HEO_FORMPLUGIN, new Object[0]));
        String emailTemplatMsg=ResManager.loadKDString("Hi,{名称},欢迎加入{企业简称}！请于{完成日期}前使用手机号:{手机号},密码:{密码},登录: {候选人登录地址} ,完善你的入职个人信息,谢谢！",
                "SendCollInvitePlugin_36", HR_HEO_FORMPLUGIN, new Object[0]);
        RichTextEditor richTextEditor = this.getView().getControl("richtexteditorap");
        richTextEditor.setText(emailTemplatMsg);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (KEY_MODEL_BOX.equals(key)) {
            changeTemplate();
        }
    }

    /**
     * 根据版本选择控制版本必录
     */
    private void changeTemplate() {
        // Boolean.TRUE.equals treats a null checkbox value as unticked.
        boolean flag = Boolean.TRUE.equals(this.getModel().getValue(KEY_MODEL_BOX));
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(KEY_MODEL);
        basedataEdit.setMustInput(flag);
        this.getView().setVisible(flag, new String[]{KEY_MODEL});
        // Clearing the hidden template matters because updateOnbrdBillTemplateId copies whatever
        // KEY_MODEL holds into every record's templateid, so an unticked box writes null instead
        // of a stale choice.
        if(!flag){
            getModel().setValue(KEY_MODEL, null);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormView formView = (FormView)e.getSource();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        // The set is added to again here; because it is a set, ids already added during
        // loadCustomControlMetas are not duplicated. When repeatingIds is present, getSelectIds
        // calls PortalUserServiceHelper.updateEnable on each of these two calls.
        Object[] ids = getIds(formShowParameter);
        try {
            // Any later handler that reads the page cache depends on this write; if serialisation
            // fails, only a log entry is left.
            this.getPageCache().put("onBrdUserSet", HRJSONUtils.toString(onBrdUserSet));
        } catch (IOException e1) {
            logger.error(e1);
        }

        DateEdit dateEdit = (DateEdit) this.getView().getControl("fixationdate");
        dateEdit.setMustInput(true);
        dateEdit.setMinDate(new Date());

        DecimalEdit decimalEdit = (DecimalEdit) this.getView().getControl("finishday");
        decimalEdit.setMustInput(false);
        this.getView().setVisible(Boolean.FALSE, new String[]{"finishflex"});

        Label labelapName = (Label) this.getView().getControl("personnumber");
        labelapName.setText(String.valueOf(ids.length));

        BasedataEdit basedataEdit = (BasedataEdit) getControl("model");
        basedataEdit.setMustInput(true);
    }

    /**
     * Prefers selectedRowIds, the key seeMoreLabel passes to its form. Without it, the ids come
     * from the coincidentIds and repeatingIds parameters via getSelectIds. On an IOException the
     * error is logged and whatever ids were built so far are returned, which is an empty array if
     * parsing failed first.
     */
    private Object[] getIds(FormShowParameter formShowParameter) {
        Object[] ids = new Object[0];
        try {
            if(null!=formShowParameter.getCustomParam("selectedRowIds")){
                Object[] selectIds = (Object[]) HRJSONUtils.cast((String)formShowParameter.getCustomParam("selectedRowIds"),Object[].class);
                ids = Arrays.copyOf(selectIds, selectIds.length);
                System.arraycopy(selectIds, 0, ids, 0, selectIds.length);
            }else{
                Object[] selectIds = getSelectIds(formShowParameter);
                ids = Arrays.copyOf(selectIds, selectIds.length);
                System.arraycopy(selectIds, 0, ids, 0, selectIds.length);
            }
            // arrayToSet adds into the existing set and returns that same set, so ids from earlier
            // calls remain.
            onBrdUserSet=arrayToSet(ids,onBrdUserSet);
        } catch (IOException e1) {
            logger.error(e1.getMessage());
        }
        return ids;
    }

    @Override
    public void click(EventObject evt) {
        Control sControl = (Control) evt.getSource();
        switch (sControl.getKey()){
            case "fixationdateflex":
                setCheckBox("1","0");
                break;
            case "notsameflex":
                setCheckBox("0","1");
                break;
            case "emailnamelabel":
            case "emailcompanylabel":
            case "emailfinishdatelabel":
            case "emailphonelabel":
            case"emailpasswordlabel":
            case"emailloginaddresslabel":
                setRichTextClickLabel(sControl.getKey());
                break;
            case "massagenamelabel":
            case "massagecompanylabel":
            case "massagefinishdatelabel":
            case "massagephonelabel":
            case"massagepasswordlabel":
            case"massageloginaddresslabel":
                setTextAreaFieldClickLabel(sControl.getKey());
                break;
            case "imageap":
                addPerson();
                break;
            case "morelabel":
                seeMoreLabel();
                break;
            default:
                break;
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("barsendinvite".equals(key)) {
            sendCollinvite();
        }
    }


    /**
     * Opens heo_onbrdperson modally with the whole cached selection as a JSON array under
     * selectedRowIds. closedCallBack takes no action for the heo_collabmodel action id. A failure
     * to read or write JSON is only logged, and no form opens.
     */
    private void seeMoreLabel(){
        try {
            onBrdUserSet = (Set<String>) HRJSONUtils.cast(this.getPageCache().get("onBrdUserSet"), Set.class);

            Object[] selectedRowIds = onBrdUserSet.toArray();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("heo_onbrdperson");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "heo_collabmodel"));
            showParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(selectedRowIds));
            this.getView().showForm(showParameter);
        } catch (IOException e2) {
            logger.error(e2.getMessage());
        }
    }

    /**
     * Runs the whole send inside one transaction. Order matters: records and templates are loaded,
     * candidates are registered by phone, email goes out before SMS, and only after both succeed
     * are footprints, status and invite records updated. An empty SMS text returns before anyone
     * is registered; an empty email text rolls the registration back. An IOException also marks
     * the transaction for rollback.
     */
    private void sendCollinvite(){
        // Every exit path closes this handle in the finally block, including the early returns.
        TXHandle txHandle = TX.required();
        try {
            // The selection is read from the page cache rather than the field, because the field
            // may not hold what earlier events stored.
            onBrdUserSet = (Set<String>) HRJSONUtils.cast(this.getPageCache().get("onBrdUserSet"), Set.class);

            Object[] ids = onBrdUserSet.toArray();
            // Completion dates are computed before the records are loaded, keyed by numeric id,
            // and later used both in the message text and in sendCollRegisterInvite.
            HashMap<Long, String> finishDateHashMap = getDate(ids);
            boolean mailBox = (boolean) this.getModel().getValue("mailbox");
            boolean massageBox = (boolean) this.getModel().getValue("massagebox");
            DynamicObject[] dynamicObjects = PreEnrollServiceHelper.getPreEenrollInfo(ids);
            // Sets templateid on the in-memory records returned by the helper; these same objects
            // are handed to the sending and export steps below.
            updateOnbrdBillTemplateId(dynamicObjects);
            // The phones array follows the order of the records; a record without a mobile
            // contributes null.
            String[] phones = getPhone(dynamicObjects);

            String message = (String) this.getModel().getValue("textareafield");
            if(massageBox && HRStringUtils.isEmpty(message)){
                this.getView().showErrorNotification(ResManager.loadKDString("发送短信内容为空！", "SendCollInvitePlugin_37", HR_HEO_FORMPLUGIN, new Object[0]));
                return;
            }
            // The map returned here is looked up by each record's mobile value, and sendeMailModel
            // treats the value "failed" as a registration that did not succeed.
            Map<String, Object> registerHashMap = RegisterUserUtil.registerUser(phones);

            if (mailBox) {
                // sendeMailModel returns false only when the rich text is empty; candidates
                // skipped for failed registration still yield true.
                if (!sendeMailModel(finishDateHashMap, dynamicObjects,  registerHashMap)) {
                    txHandle.markRollback();
                    return;
                }
            }
            if (massageBox) {
                SendMessage.sendShortMassageModel(finishDateHashMap, dynamicObjects, registerHashMap,message);
            }

            // isexpired is read as a primitive boolean and passed only to sendCollRegisterInvite.
            boolean isExpired = (boolean) this.getModel().getValue("isexpired");

            // The same status code goes to the footprint record and the status update, so the two
            // must change together.
            FootPrintRecodeServiceHelper.saveBPRecord(ids,"1040","1");
            PreEnrollServiceHelper.updatePreEnrollStatus(ids,"1040","OriginState","0");
            SendRegisterinviteServceHelper.updateEnableRgisterInvite(ids);
            SendRegisterinviteServceHelper.sendCollRegisterInvite(ids, finishDateHashMap,isExpired);
            List<HRExportHeadObject> headDataList = getSendHeadDataList();
            // Export rows come from the records loaded above, so they reflect the template id set
            // earlier but not any state changed by the helper calls since.
            List<Map<String, Object>> exportDataList = getTemplateExportDataList(dynamicObjects, mailBox, massageBox);

            // The result page reports every selected id as invited and zero as failed; per-channel
            // outcomes appear only in the export rows.
            FormShowParameter formShow = ResultPageUtil.getResultPage(String.valueOf(ids.length),
                ResManager.loadKDString("人邀约成功","SendCollInvitePlugin_1",HR_HEO_FORMPLUGIN, new Object[0]),
                String.valueOf(0),ResManager.loadKDString("人邀约失败","SendCollInvitePlugin_2",
                    HR_HEO_FORMPLUGIN, new Object[0]),
                ResManager.loadKDString("邀约结果","SendCollInvitePlugin_3", HR_HEO_FORMPLUGIN,
                    new Object[0]),exportDataList,headDataList,null);
            // closedCallBack closes this dialog when the result page with action id heo_result is
            // closed.
            formShow.setCloseCallBack(new CloseCallBack(this,"heo_result"));
            formShow.setCaption(ResManager.loadKDString("邀约结果","SendCollInvitePlugin_3",
                HR_HEO_FORMPLUGIN, new Object[0]));
            this.getView().showForm(formShow);
        }catch (IOException e) {
            logger.error(e);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
    }

    /**
     * Copies the chosen template onto each record. A basedata value arrives as a DynamicObject, so
     * its id is taken; a null value is written as null. A null or empty array is left alone.
     */
    private void updateOnbrdBillTemplateId(DynamicObject[] dynamicObjects) {
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        Object object = this.getModel().getValue(KEY_MODEL);
        if (object instanceof DynamicObject) {
            object = ((DynamicObject)object).get("id");
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("templateid", object);
        }
    }

    /**
     * Appends four outcome columns to the nine base columns; each key must match a key that
     * getTemplateExportDataList puts into a row.
     */
    private List<HRExportHeadObject> getSendHeadDataList() {
        List<HRExportHeadObject> headdatalist = getBaseHeadDataList();

        headdatalist.add(new HRExportHeadObject("mailisflag", ResManager.loadKDString("邮件是否成功","SendCollInvitePlugin_4", HR_HEO_FORMPLUGIN, new Object[0])));
        headdatalist.add(new HRExportHeadObject("messageisflag", ResManager.loadKDString("短信是否成功","SendCollInvitePlugin_5", HR_HEO_FORMPLUGIN, new Object[0])));
        headdatalist.add(new HRExportHeadObject("mailreason", ResManager.loadKDString("邮箱失败原因","SendCollInvitePlugin_6", HR_HEO_FORMPLUGIN, new Object[0])));
        headdatalist.add(new HRExportHeadObject("messagereason", ResManager.loadKDString("短信失败原因","SendCollInvitePlugin_7", HR_HEO_FORMPLUGIN, new Object[0])));

        return headdatalist;

    }

    /**
     * Builds one export row per record, with keys matching the head list. Failure reasons are
     * always empty strings.
     */
    private List<Map<String, Object>> getTemplateExportDataList(DynamicObject[] dynamicObjects, Boolean mailBox, Boolean massageBox) {
        List<Map<String, Object>> exportdatalist = new ArrayList<>(dynamicObjects.length);

        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", dynamicObject.getString("name"));
            map.put("mobile", dynamicObject.getString("mobile"));
            map.put("email", dynamicObject.getString("email"));
            map.put("aadminorg.name", dynamicObject.getString("aadminorg.name"));
            map.put("aposition.name", dynamicObject.getString("aposition.name"));
            map.put("ajob.name", dynamicObject.getString("ajob.name"));
            // Only the codes 1, 2 and -1 get a localized label. Any other code leaves the
            // enrollstatus key out of the row.
            switch (dynamicObject.getString("enrollstatus")) {
                case "1":
                    map.put("enrollstatus", ResManager.loadKDString("待入职", "SendCollInvitePlugin_8", HR_HEO_FORMPLUGIN, new Object[0]));
                    break;
                case "2":
                    map.put("enrollstatus", ResManager.loadKDString("已入职", "SendCollInvitePlugin_9", HR_HEO_FORMPLUGIN, new Object[0]));
                    break;
                case "-1":
                    map.put("enrollstatus", ResManager.loadKDString("终止入职", "SendCollInvitePlugin_10", HR_HEO_FORMPLUGIN, new Object[0]));
                    break;
                default:
                    break;
            }
            map.put("preenrollstatus.statusname", dynamicObject.getString("preenrollstatus.statusname"));
            map.put("effectdate", HRDateTimeUtils.format(dynamicObject.getDate("effectdate"),"yyyy-MM-dd"));
            map.put("mailreason", "");
            map.put("messagereason", "");

            // The flags come from the checkbox and whether the field is non-empty, not from any
            // value returned by the send calls. For example, with mail ticked but no email on the
            // record, mailisflag is false.
            boolean mailFlag = mailBox && !HRStringUtils.isEmpty(dynamicObject.getString("email"));
            boolean messageFlag = massageBox && !HRStringUtils.isEmpty(dynamicObject.getString("mobile"));

            map.put("mailisflag", mailFlag);
            map.put("messageisflag", messageFlag);

            exportdatalist.add(map);
        }
        return exportdatalist;
    }

    /**
     * Base columns shared by the result export; each key is either a plain field or a dotted
     * reference name that getTemplateExportDataList reads with the same string.
     */
    private List<HRExportHeadObject> getBaseHeadDataList() {
        List<HRExportHeadObject> headdatalist = new ArrayList<>();
        headdatalist.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名","SendCollInvitePlugin_13", HR_HEO_FORMPLUGIN, new Object[0])));
        headdatalist.add(new HRExportHeadObject("mobile", ResManager.loadKDString("手机号","SendCollInvitePlugin_14", HR_HEO_FORMPLUGIN, new Object[0])));
        headdatalist.add(new HRExportHeadObject("email", ResManager.loadKDString("邮箱","SendCollInvitePlugin_15", HR_HEO_FORMPLUGIN, new Object[0])));
        headdatalist.add(new HRExportHeadObject("aadminorg.name", ResManager.loadKDString("预入职部门","SendCollInvitePlugin_16", HR_HEO_FORMPLUGIN, new Object[0])));
        headdatalist.add(new HRExportHeadObject("aposition.name", ResManager.loadKDString("预入职岗位","SendCollInvitePlugin_17", HR_HEO_FORMPLUGIN, new Object[0])));
        headdatalist.add(new HRExportHeadObject("ajob.name", ResManager.loadKDString("预入职职位","SendCollInvitePlugin_18", HR_HEO_FORMPLUGIN, new Object[0])));
        headdatalist.add(new HRExportHeadObject("effectdate", ResManager.loadKDString("预入职日期","SendCollInvitePlugin_19", HR_HEO_FORMPLUGIN, new Object[0])));
        headdatalist.add(new HRExportHeadObject("enrollstatus", ResManager.loadKDString("入职状态","SendCollInvitePlugin_20", HR_HEO_FORMPLUGIN, new Object[0])));
        headdatalist.add(new HRExportHeadObject("preenrollstatus.statusname", ResManager.loadKDString("预入职跟踪状态","SendCollInvitePlugin_21", HR_HEO_FORMPLUGIN, new Object[0])));
        return headdatalist;
    }

    /**
     * Sends one personalised email per record. An empty editor shows an error and returns false,
     * and the caller then rolls back. A record whose mobile registered as "failed" is logged and
     * skipped, while the others get their tokens replaced through SendMessage.replaceTextParam and
     * are mailed.
     */
    private boolean sendeMailModel(HashMap<Long,String> finishDateHashMap,DynamicObject[] dynamicObjects, Map<String,Object> registerHashMap){
        RichTextEditor richTextEditor = this.getView().getControl("richtexteditorap");
        String richText = richTextEditor.getText();
        if (richText == null || richText.equals("")) {
            this.getView().showErrorNotification(ResManager.loadKDString("发送邮箱内容为空！", "SendCollInvitePlugin_38", HR_HEO_FORMPLUGIN, new Object[0]));
            return false;
        }

        for (DynamicObject dynamicObject : dynamicObjects) {
            // The lookup key is the record's mobile, so it only finds a result when registerUser
            // keyed its map by the same phone strings.
            if(registerHashMap.get(dynamicObject.get("mobile")).equals("failed")) {
                logger.error("Failed to register information");
            } else {
                String content = SendMessage.replaceTextParam(richText,dynamicObject,finishDateHashMap, registerHashMap);
                sendEmail(dynamicObject, content);
            }
        }

        return true;
    }

    /**
     * Sends one HTML email to the single address held in the record's email field. A log line with
     * the request trace id follows the send call.
     */
    private void sendEmail(DynamicObject dynamicObject,String content){
        EmailInfo emailInfo = new EmailInfo();
        emailInfo.setTitle(ResManager.loadKDString("入职邀约","SendCollInvitePlugin_28", HR_HEO_FORMPLUGIN, new Object[0]));
        emailInfo.setContentMimeType("HTML");
        emailInfo.setContent(content);
        List<String> address = getList(dynamicObject,EMAIL);
        emailInfo.setReceiver(address);
        MessageServiceHelper.sendEmail(emailInfo);
        logger.info(String.format("[%s]发送邮件待办消息成功", RequestContext.get().getTraceId()));
    }

    /**
     * Wraps one field value in a one-element list; the value is added even when it is null or
     * empty.
     */
    private ArrayList<String> getList(DynamicObject dynamicObject,String param){
        ArrayList<String> emails = new ArrayList<>();
        emails.add(dynamicObject.getString(param));
        return emails;
    }

    /**
     * Returns the mobiles in record order; a null input gives an empty array rather than null.
     */
    private String[] getPhone(DynamicObject[] dynamicObjects) {
        if(dynamicObjects == null) {
            return new String[0];
        }

        int len = dynamicObjects.length;
        String[] phones = new String[len];
        for(int i = 0; i < len; i++) {
            phones[i] = dynamicObjects[i].getString("mobile");
        }
        return phones;
    }



    /**
     * Maps every id to its completion date as yyyy-MM-dd. In fixed mode the chosen date is used
     * for all. Otherwise each record gets its own effect date minus finishday days, for example
     * an effect date minus 3 days. A missing date falls back to today.
     */
    private HashMap<Long,String> getDate(Object[] ids){
        HashMap<Long,String> hashMap = new HashMap<>();
        // The checkbox value is unboxed directly, so it must be set; setCheckBox stores "1" or "0"
        // into it.
        Boolean dateBox =(boolean)getModel().getValue("fixationdatebox");
        Date dateString = new Date();
        if(dateBox){
            dateString = (Date) getModel().getValue("fixationdate");
        }else{
            DynamicObject[] dynamicObjects = PreEnrollServiceHelper.getPreEenrollInfo(ids);
            // finishday is the number of days subtracted; with 0 each record's completion date
            // equals its effect date.
            Integer finishday = (Integer)getModel().getValue("finishday");
            for (DynamicObject dynamicObject : dynamicObjects) {
                dateString = HRDateTimeUtils.addDay(dynamicObject.getDate("effectdate"),-finishday);
                hashMap.put(dynamicObject.getLong("id"), HRDateTimeUtils.format(dateString == null ? new Date() : dateString, "yyyy-MM-dd"));
            }
        }
        // In per-person mode this holds the last record's computed date, so ids with no loaded
        // record get that date, or today if it was null.
        if(dateString == null){
            dateString = new Date();
        }
        for (Object object : ids) {
             // putIfAbsent keeps the per-record dates; in fixed mode this loop alone fills the map
             // with the chosen date. Each id must parse as a long.
             hashMap .putIfAbsent(Long.valueOf(object.toString()),HRDateTimeUtils.format(dateString, "yyyy-MM-dd"));
        }
        return hashMap;
    }

    /**
     * Opens the heo_onbrdbillf7 multi-select lookup as a 900 by 600 pixel modal with no title. Its
     * selection comes back to closedCallBack under action id heo_onbrdbill and is added to the
     * set.
     */
    private void addPerson(){
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setMultiSelect(true);
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("900px");
        cssValue.setHeight("600px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        showParameter.setOpenStyle(style);
        showParameter.setShowTitle(false);
        showParameter.setBillFormId("heo_onbrdbill");
        showParameter.setFormId("heo_onbrdbillf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        showParameter.setLookUp(true);
        showParameter.setCloseCallBack(new CloseCallBack(this,"heo_onbrdbill"));
        this.getView().showForm(showParameter);
    }


    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String key = e.getKey();
        String[] sources = key.split("headimage");

        try {
            onBrdUserSet=(Set<String>) HRJSONUtils.cast(this.getPageCache().get("onBrdUserSet"),Set.class);
        } catch (IOException ioException) {
            logger.error(ioException);
        }
        // The last remaining person is never removed. With {"5","9"}, headimage9 leaves {"5"}, and
        // a later event for headimage5 changes nothing.
        if(onBrdUserSet.size()>1){
            onBrdUserSet.remove(sources[1]);
        }

        FlexPanelAp imagePanelAp = createSelectedStaffPanelAp(onBrdUserSet);
        this.getView().updateControlMetadata("flexselectedstaff", imagePanelAp.createControl());


        Label labelapName = (Label) this.getView().getControl("personnumber");
        labelapName.setText(String.valueOf(onBrdUserSet.size()));

        try {
            this.getPageCache().put("onBrdUserSet", HRJSONUtils.toString(onBrdUserSet));
        } catch (IOException ioException) {
            logger.error(ioException);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
        if(returnData!=null) {
            Object[] returnDataIds = returnData.getPrimaryKeyValues();
            if (StringUtils.equals(e.getActionId(), "heo_onbrdbill") || StringUtils.equals(e.getActionId(), "heo_onbrdprocedures")) {
                try {
                    onBrdUserSet = (Set<String>) HRJSONUtils.cast(this.getPageCache().get("onBrdUserSet"), Set.class);
                } catch (IOException ex) {
                    logger.error(ex.getMessage());
                }
                // Merging into a set means people picked again are not duplicated; both the panel
                // and the count then reflect the union.
                onBrdUserSet = arrayToSet(returnDataIds, onBrdUserSet);

                FlexPanelAp imagePanelAp = createSelectedStaffPanelAp(onBrdUserSet);
                this.getView().updateControlMetadata("flexselectedstaff", imagePanelAp.createControl());

                Label labelapName = (Label) this.getView().getControl("personnumber");
                labelapName.setText(String.valueOf(onBrdUserSet.size()));
                try {
                    this.getPageCache().put("onBrdUserSet", HRJSONUtils.toString(onBrdUserSet));
                } catch (IOException ex) {
                    logger.error(ex.getMessage());
                }
            }
        }
        if (StringUtils.equals(e.getActionId(), "heo_result")) {
            this.getView().close();
        }
    }


    /**
     * Strips the email prefix, so emailnamelabel gives namelabel, then puts the token inside the
     * last paragraph. It keeps the text before the final </p> and appends the token plus </p>, so
     * <p>Hi</p> becomes <p>Hi{token}</p> and anything after that closing tag is dropped.
     */
    private void setRichTextClickLabel(String variate) {
        String[] strings =variate.split("email");
        variate=strings[1];
        RichTextEditor textArea = (RichTextEditor) this.getView().getControl("richtexteditorap");
        String richOldText = textArea.getText();
        String lastRichOldText ="";
        if(richOldText!=null&&!"".equals(richOldText)){
            lastRichOldText = richOldText.substring(0,richOldText.lastIndexOf("</p>"));
        }
        textArea.setText(lastRichOldText+ "{"+getvalue(variate)+"}</p>");
    }

    /**
     * The SMS version has no markup: massagephonelabel gives phonelabel, and its token is appended
     * to the end of the text area value.
     */
    private void setTextAreaFieldClickLabel(String variate) {
        String[] strings =variate.split("massage");
        variate=strings[1];
        String richOldText =(String)this.getModel().getValue("textareafield");
        this.getModel().setValue("textareafield",richOldText+ "{"+getvalue(variate)+"}");
    }

    /**
     * Keeps the two date-mode checkboxes mutually exclusive by writing "1" and "0". It then
     * toggles which input is visible and required, either the fixed date or the day offset inside
     * finishflex.
     */
    private void setCheckBox(String fixation , String notSame){
        this.getModel().setValue("fixationdatebox", fixation);
        this.getModel().setValue("notsamedatebox", notSame);
        if(fixation.equals("1")){
            this.getView().setVisible(Boolean.TRUE, new String[]{"fixationdate"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"finishflex"});

            DateEdit dateEdit = (DateEdit) this.getView().getControl("fixationdate");
            dateEdit.setMustInput(true);

            DecimalEdit decimalEdit = (DecimalEdit) this.getView().getControl("finishday");
            decimalEdit.setMustInput(false);

        }else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"fixationdate"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"finishflex"});


            DateEdit dateEdit = (DateEdit) this.getView().getControl("fixationdate");
            dateEdit.setMustInput(false);

            DecimalEdit decimalEdit = (DecimalEdit) this.getView().getControl("finishday");
            decimalEdit.setMustInput(true);
        }
    }

    /**
     * Maps a label suffix to the localized token word; these are the same words used in the
     * default templates. An unknown suffix returns an empty string, giving the token {}.
     */
    public String getvalue(String variate) {
        String value = "";
        switch (variate){
            case "namelabel":
                value = ResManager.loadKDString("名称","SendCollInvitePlugin_29", HR_HEO_FORMPLUGIN, new Object[0]);
                break;
            case "companylabel":
                value = ResManager.loadKDString("企业简称","SendCollInvitePlugin_30", HR_HEO_FORMPLUGIN, new Object[0]);
                break;
            case "finishdatelabel":
                value= ResManager.loadKDString("完成日期","SendCollInvitePlugin_31", HR_HEO_FORMPLUGIN, new Object[0]);
                break;
            case "phonelabel":
                value = ResManager.loadKDString("手机号","SendCollInvitePlugin_14", HR_HEO_FORMPLUGIN, new Object[0]);
                break;
            case "passwordlabel":
                value= ResManager.loadKDString("密码","SendCollInvitePlugin_32", HR_HEO_FORMPLUGIN, new Object[0]);
                break;
            case "loginaddresslabel":
                value=ResManager.loadKDString("候选人登录地址","SendCollInvitePlugin_33", HR_HEO_FORMPLUGIN, new Object[0]);
                break;
            default:
                break;
        }
        return value;
    }


    /**
     * Concatenates coincidentIds and repeatingIds, either of which may be absent. For example,
     * [1,2] and [3] give [1,2,3]. For the repeating ids only, the records are loaded and
     * PortalUserServiceHelper.updateEnable is called with their phones.
     */
    private Object[] getSelectIds(FormShowParameter formShowParameter) throws IOException {
        Object[] selectIds;
        if (!StringUtils.isEmpty((CharSequence)formShowParameter.getCustomParam("coincidentIds"))) {
            selectIds =(Object[]) HRJSONUtils.cast((String)formShowParameter.getCustomParam("coincidentIds"),Object[].class);
        }else{
            selectIds = new Object[0];
        }

        if(!StringUtils.isEmpty((CharSequence)formShowParameter.getCustomParam("repeatingIds"))){
            Object[] repeatingIds = (Object[])HRJSONUtils.cast((String)formShowParameter.getCustomParam("repeatingIds"),Object[].class);

            selectIds = Arrays.copyOf(selectIds, selectIds.length + repeatingIds.length);
            // The repeating ids are copied in after the coincident ones, at offset new length
            // minus their count.
            System.arraycopy(repeatingIds, 0, selectIds, selectIds.length - repeatingIds.length, repeatingIds.length);

            DynamicObject[] selectedInfos = PreEnrollServiceHelper.getPreEenrollInfo(repeatingIds);
            String[] phones = getPhone(selectedInfos);
            PortalUserServiceHelper.updateEnable(phones);

        }

        return selectIds;
    }

    /**
     * Loads the records for the selected ids and adds one image-and-name column per person in the
     * helper's order. At index 10 the eleventh person is added, followed by a clickable see-more
     * label, and the loop stops. Fifteen selected people therefore show eleven plus the label, and
     * exactly eleven also shows the label.
     */
    public  FlexPanelAp createSelectedStaffPanelAp(Set<String> selectedRowIds) {
        FlexPanelAp selectedStaffFlexAp = createRowFlexPanelAp("flexselectedstaff", 1);


        DynamicObject[] selectedInfos =PreEnrollServiceHelper.getPreEenrollInfo(selectedRowIds.toArray());

        for(int i=0;i<selectedInfos.length;i++) {
            FlexPanelAp oneSelectedStaffAp = addOneSelectedStaffAp(selectedInfos[i].getString("name"),
                selectedInfos[i].getString("picturefield"), selectedInfos[i].getString("id"), selectedInfos.length);


            selectedStaffFlexAp.getItems().add(oneSelectedStaffAp);
            if(i>=10){
                LabelAp moreLabelAp = addClickLabelAp("morelabel", ResManager.loadKDString("查看更多人员", "SendCollInvitePlugin_34", HR_HEO_FORMPLUGIN, new Object[0]), "#5E80EB");
                selectedStaffFlexAp.getItems().add(moreLabelAp);
                break;
            }
        }

        return selectedStaffFlexAp;
    }

    /**
     * Control keys embed the record id, such as headimage<id>, and customEvent parses that id back
     * out. A panel of one person gets a plain round image with a full URL. Larger panels get the
     * custom image with delete style "1", which is passed the raw picture path.
     */
    public  FlexPanelAp addOneSelectedStaffAp(String name, String image, String i, Integer persons) {
        FlexPanelAp oneSelectedStaffAp = createColumnFlexPanelAp("oneselectedstaff" + i, 0);

        if(persons.intValue() <= 1) {
            ImageAp imageAp = addHeadImageApOne("headimage"+i, image);
            oneSelectedStaffAp.getItems().add(imageAp);

        }else {
            CustomImageAp headImageAp = addHeadImageAp("headimage"+i, image);
            oneSelectedStaffAp.getItems().add(headImageAp.getCustomControlAp());

        }
        LabelAp labelAp = addLabelAp("label" + i, name);
        oneSelectedStaffAp.getItems().add(labelAp);

        return oneSelectedStaffAp;
    }

    /**
     * A clickable label with a bottom border in the given color, a 20px left margin and alignment
     * to the end of the row; the border string is built as width_style_color.
     */
    private  LabelAp addClickLabelAp(String labelId, String labelname, String color) {
        LabelAp labelAp = new LabelAp();
        labelAp.setId(labelId);
        labelAp.setKey(labelId);
        labelAp.setName(new LocaleString(labelname));
        labelAp.setClickable(true);
        labelAp.setForeColor(color);
        labelAp.setFontSize(12);
        labelAp.setAlignSelf("flex-end");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("20px");

        Border border = new Border();
        // 1px_solid_#5E80EB
        String borderStyle = "1px_solid_" + color;
        border.setBottom(borderStyle );

        style.setMargin(margin);
        style.setBorder(border);
        labelAp.setStyle(style);

        return labelAp;
    }

    /**
     * Fixed 60px centered caption, so the names line up under the 38px head images.
     */
    private LabelAp addLabelAp(String labelId, String labelname) {
        LabelAp labelAp = new LabelAp();
        labelAp.setId(labelId);
        labelAp.setKey(labelId);
        labelAp.setName(new LocaleString(labelname));

        labelAp.setWidth(new LocaleString("60px"));
        labelAp.setTextAlign("center");
        labelAp.setFontSize(12);

        return labelAp;
    }


    /**
     * Vertical stack for one person with a 20px left gap between neighbours; callers pass grow 0
     * so columns keep their own size.
     */
    private  FlexPanelAp createColumnFlexPanelAp(String flexName, Integer grow) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexName);
        flexPanelAp.setWrap(true);
        flexPanelAp.setDirection("column");
        flexPanelAp.setFontSize(12);
        flexPanelAp.setAlignItems("center");
        flexPanelAp.setGrow(grow);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("20px");
        style.setMargin(margin);
        flexPanelAp.setStyle(style);

        return flexPanelAp;
    }


    /**
     * Square 38px image; the picture key is set as the path without the URL resolution used by
     * addHeadImageApOne.
     */
    private CustomImageAp addHeadImageAp(String imageId, String imageKey) {
        CustomImageAp imageAp = new CustomImageAp();
        imageAp.setId(imageId);
        imageAp.setKey(imageId);
        imageAp.setWidth(new LocaleString("38px"));
        imageAp.setHeight(new LocaleString("38px"));

        imageAp.setPath(imageKey);
        imageAp.setDelStyle("1");

        Margin margin = new Margin();
        margin.setBottom("4px");
        Style style = new Style();
        style.setMargin(margin);
        imageAp.setStyle(style);

        return imageAp;
    }

    private ImageAp addHeadImageApOne(String imageId, String imageKey) {
        ImageAp imageAp = new ImageAp();
        imageAp.setId(imageId);
        imageAp.setKey(imageId);
        imageAp.setWidth(new LocaleString("38px"));
        imageAp.setHeight(new LocaleString("38px"));

        imageAp.setRadius("88px");
        imageAp.setImageKey(HRImageUrlUtil.getImageFullUrl(imageKey));

        Margin margin = new Margin();
        margin.setBottom("4px");
        Style style = new Style();
        style.setMargin(margin);
        imageAp.setStyle(style);

        return imageAp;
    }

    /**
     * Wrapping horizontal container that stretches across its parent; the staff panel uses grow 1.
     */
    private  FlexPanelAp createRowFlexPanelAp(String flexName, Integer grow) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexName);
        flexPanelAp.setWrap(true);
        flexPanelAp.setDirection("row");
        flexPanelAp.setFontSize(12);
        flexPanelAp.setAlignSelf("stretch");
        flexPanelAp.setGrow(grow);

        return flexPanelAp;
    }

    /**
     * Adds String.valueOf of each element to the given set and returns that same set, so the
     * numeric id 123 and the string "123" become one entry.
     */
    public Set<String> arrayToSet(Object[] array,Set<String> stringSet){
        for (int i = 0; i < array.length; i++) {
            stringSet.add(String.valueOf(array[i]));
        }
        return stringSet;
    }

}

/*
 * Runs a dialog for sending onboarding collaboration tasks. It shows the chosen onboarding
 * handlers as avatars, lets the user pick a collaboration template or the free template, and then
 * saves and announces the tasks for each handler. Selections are kept in three page-cache entries:
 * onBrdUserSet, collabAsgnIdList and modelSelPersonMap. afterBindData, customEvent and
 * closedCallBack write them, and they are read back before sendCollab, customEvent and the
 * handler-picker callback use them. The handler panel is generated as layout metadata, and
 * onGetControl supplies click-capable controls for the generated keys. sendCollab checks the
 * cached choices, then saves records, marks the handler sent and messages the assigned people, all
 * inside one transaction.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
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
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.customControl.CustomImageAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.basedata.PreOeStateServiceHelper;
import kd.hr.heo.business.collab.dataservice.ModelCollabServiceHelper;
import kd.hr.heo.business.collab.dataservice.ModelSelAsgnServiceHelper;
import kd.hr.heo.business.collab.dataservice.ModelSelPersonServiceHelper;
import kd.hr.heo.business.collab.dataservice.SendCollabAsgnServiceHelper;
import kd.hr.heo.business.collab.dataservice.SendCollabPersonServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.common.util.HeoShowPageUitls;

/**
 * @Description 发送入职协助，选择模板人员选择页面插件
 */
public class SendCollabModelPlugin extends HRDynamicFormBasePlugin {

    private static final Log logger = LogFactory.getLog(SendCollabModelPlugin.class);

    /**
     * 协助方案列表
     */
    private Set<String> collabAsgnIdList = new HashSet();

    /**
     * 方案对应人员集合HashMap
     */
    private HashMap<String, LinkedHashSet<String>> modelSelPersonMap = new HashMap<>();

    /**
     * 选择的入职办理人集合
     */
    private Set<String> onBrdUserSet = new HashSet();

    /**
     * Builds the avatar panel before the form is rendered. It reads the selectedRowIds JSON
     * parameter, merges it into onBrdUserSet and adds only the generated panel's items under the
     * id flexselectedstaff, so the container keeps the layout it already has. On an IOException
     * the error is only logged, and the panel is built from whatever the set holds at that point.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // In this event the source is the show parameter itself, not a view, so the custom
        // parameters are read from it directly.
        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();
        //获取跳转传递过来的多入职办理人id
        try{
            // The ids arrive as a JSON array string, and arrayToSet turns each element into its
            // String.valueOf form, so a numeric 1001 is stored as "1001".
            Object[] selectedRowIds = (Object[])HRJSONUtils.cast((String)formShowParameter.getCustomParam("selectedRowIds"),Object[].class);
            onBrdUserSet = arrayToSet(selectedRowIds, this.onBrdUserSet);
        }catch (IOException i){
            logger.error(i.getMessage());
        }
        //拼接前端动态控件
        FlexPanelAp imagePanelAp = createSelectedStaffPanelAp(this.onBrdUserSet);
        Map<String, Object> footPrintMap = new HashMap(3);
        footPrintMap.put("id", "flexselectedstaff");
        // Only the items list of the created control is taken, because the entry is keyed by the
        // existing container id flexselectedstaff rather than describing a new panel.
        footPrintMap.put("items", imagePanelAp.createControl().get("items"));
        e.getItems().add(footPrintMap);
    }


    /**
     * Reads the handler ids again and stores them in the page cache under onBrdUserSet, because
     * sendCollab, customEvent and the handler-picker callback all reload the set from there rather
     * than from the field.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormView formView = (FormView)e.getSource();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        //获取跳转传递过来的多入职办理人id
        try{
            Object[] selectedRowIds = (Object[])HRJSONUtils.cast((String)formShowParameter.getCustomParam("selectedRowIds"),
                    Object[].class);
            this.onBrdUserSet = arrayToSet(selectedRowIds, this.onBrdUserSet);
            //写入页面缓存
            this.getPageCache().put("onBrdUserSet", HRJSONUtils.toString(this.onBrdUserSet));
            //显示人数，从协作明细新增时隐藏图片区域
            Label labelapName = (Label)this.getView().getControl("personnumber");
            // The count shown is the length of the incoming array, taken before any later
            // additions or removals; customEvent and closedCallBack refresh it from the set size.
            labelapName.setText(String.valueOf(selectedRowIds.length));
            // Any non-null addCollabdetail parameter hides the image area, so handlers cannot be
            // added or removed when the page is opened from collaboration details.
            if (formShowParameter.getCustomParam("addCollabdetail") != null) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"fleximage"});
            }
        }catch (IOException i){
            logger.error(i.getMessage());
        }

        //影藏线
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexline"});
        //判断协助模板是否有，如果没有展示‘自由模板’
        DynamicObject[] collabModels = ModelCollabServiceHelper.getAllCollabModel();
        // When there are no templates at all, the template chooser and the free-template link are
        // hidden and the free-template panel is shown straight away. heo_sendcollabasgn is then
        // loaded into flexcollabtype with the current, still empty, task set and person map.
        // getselModelFlexAp queries again and finds no templates, so it adds no switch link.
        if (collabModels.length<=0){
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexselmodel"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"labelfreedom"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexline"});
            //增加模板分配部分
            FlexPanelAp selModelFlexAp = getselModelFlexAp(ResManager.loadKDString("自由模板", "SendCollabModelPlugin_0", "hr-heo-formplugin", new Object[0]));
            this.getView().updateControlMetadata("flexmodel", selModelFlexAp.createControl());
            //根据协助方案显示模板分配部分
            HeoShowPageUitls.showRelatedPageInContainer("heo_sendcollabasgn", this.collabAsgnIdList, this.modelSelPersonMap,"flexcollabtype", this.getView(),formShowParameter.getParentPageId());
        }
    }

    /**
     * Registers only the statically declared keys; the generated labelswitchmodel, morelabel and
     * headimage controls get their click listeners in onGetControl.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"labelmodel"});
        this.addClickListeners(new String[]{"labelfreedom"});
        this.addClickListeners(new String[]{"imageap"});
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    /**
     * 工具栏发送按钮机制
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only the barsendcollab toolbar item does anything; every other key falls through to the
        // empty default.
        switch (key) {
            //发送协助按钮
            case "barsendcollab":
                sendCollab();
                break;
            default:
                break;
        }
    }

    /**
     * 确认机制
     */
    @Override
    public void confirmCallBack( MessageBoxClosedEvent messageBoxClosedEvent) {
        // Sends only when the box with callback id sendcollab is answered Yes; any other callback
        // or answer is ignored.
        super.confirmCallBack(messageBoxClosedEvent);
        //确认发送后执行发送协助
        if (StringUtils.equals("sendcollab", messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            sendCollab();
        }
    }

    /**
     * 发送协助方法
     * 拿到所有信息后，调用对象服务保存3对象
     * 获取多选中所有办理人，循环遍历他们
     */
    public void sendCollab(){
        // One transaction spans every handler in the loop, so an exception for any handler rolls
        // back the records saved for the earlier ones as well. close runs in finally on every
        // exit, including the early validation returns.
        TXHandle txHandle = TX.required();
        try{
            // The cast passes String as the element type so that the handler ids come back as
            // strings, matching how they were written.
            this.onBrdUserSet = (Set) HRJSONUtils.cast(this.getPageCache().get("onBrdUserSet"), Set.class,String.class);
            for(String onBrdId : onBrdUserSet){
                // A missing collabAsgnIdList entry means no template or free-template task
                // selection was ever cached. The check fails on the first handler, before anything
                // is saved.
                if(this.getPageCache().get("collabAsgnIdList") == null){
                    this.getView().showErrorNotification(ResManager.loadKDString("协作模板方案不可为空，请选择！", "SendCollabModelPlugin_1", "hr-heo-formplugin", new Object[0]));
                    return;
                }
                // The task set and person map are reloaded for every handler because the removal
                // of already-sent tasks further down mutates them. Without the reload, the second
                // handler would start from the first handler's reduced selection.
                this.collabAsgnIdList = (Set)HRJSONUtils.cast(this.getPageCache().get("collabAsgnIdList"), Set.class,String.class);
                this.modelSelPersonMap = (HashMap)HRJSONUtils.cast(this.getPageCache().get("modelSelPersonMap"), HashMap.class,String.class, LinkedHashSet.class);
                if (this.collabAsgnIdList.size()<=0){
                    this.getView().showErrorNotification(ResManager.loadKDString("协作任务不可为空，请选择！", "SendCollabModelPlugin_2", "hr-heo-formplugin", new Object[0]));
                    return;
                }
                //看是否每个协助任务都有指定人员
                if (this.collabAsgnIdList.size()!=this.modelSelPersonMap.size()){
                    this.getView().showErrorNotification(ResManager.loadKDString("协作处理人不可为空，请选择！", "SendCollabModelPlugin_3", "hr-heo-formplugin", new Object[0]));
                    return;
                }
                //如果是自由模板、每个协作任务都需要选择人
                if(checkSelPersonIsNull(this.modelSelPersonMap)){
                    this.getView().showErrorNotification(ResManager.loadKDString("协作处理人不可为空，请选择！", "SendCollabModelPlugin_3", "hr-heo-formplugin", new Object[0]));
                    return;
                }
                // The map is filled by saveSendCollabAsgn, keyed by the same assignment ids used
                // in modelSelPersonMap, and addSendCollabPerson looks up each saved value by that
                // key.
                HashMap<String, Long> modelSelAsgnMap = new HashMap<>(16);
                Object[] onBrdIds = {onBrdId};
                DynamicObject[] sendCollabs = SendCollabAsgnServiceHelper.getSendAsgns(onBrdIds);
                //剔除已经发送过的协作任务
                for(DynamicObject sendCollab : sendCollabs){
                    this.collabAsgnIdList.remove(sendCollab.getString("assignment.id"));
                    this.modelSelPersonMap.remove(sendCollab.getString("assignment.id"));
                }
                //保存入职协助选择任务对象
                modelSelAsgnMap = SendCollabAsgnServiceHelper.saveSendCollabAsgn(Long.valueOf(onBrdId), this.collabAsgnIdList, modelSelAsgnMap);
                //保存入职协助人员对象
                addSendCollabPerson(modelSelAsgnMap, this.modelSelPersonMap);
                //保存成功后把‘发送协助状态’变更为 ’已发送‘
                PreEnrollServiceHelper.updateCollabStatus(Long.valueOf(onBrdId),"1");
                //给协作处理人发送消息
                String title = ResManager.loadKDString("接收到入职协作任务，请及时处理！", "SendCollabModelPlugin_4", "hr-heo-formplugin", new Object[0]);
                // The content reuses the same resource key as the title, so both show identical
                // text.
                String content = ResManager.loadKDString("接收到入职协作任务，请及时处理！", "SendCollabModelPlugin_4", "hr-heo-formplugin", new Object[0]);
                // The sender is the current request user.
                Long userId = Long.valueOf(RequestContext.get().getUserId());
                String tag = ResManager.loadKDString("协作任务", "SendCollabModelPlugin_5", "hr-heo-formplugin", new Object[0]);
                // Messages go to the people of each task still left in modelSelPersonMap after the
                // already-sent tasks were removed.
                sendMessage(String.valueOf(onBrdId),title,content,userId,tag);
            }
            //全部赋值完毕后关闭表单
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("发送协作成功！", "SendCollabModelPlugin_6", "hr-heo-formplugin", new Object[0]));
            // The success notification is shown on the parent, because this view is closed
            // immediately afterwards.
            FormView formView = (FormView)this.getView().getParentView();
            //如果是从‘发送协助’页面过来的就把父页面关闭
            if(formView.getFormId().equals("heo_sendcollabaffirm")){
                this.getView().getParentView().close();
            }
            this.getView().close();
        }catch (Exception e){
            // Any exception, including a failed cast or a bad id, marks the whole transaction for
            // rollback and shows a generic error instead of closing the dialog.
            txHandle.markRollback();
            logger.error(e.getMessage());
            this.getView().showErrorNotification(ResManager.loadKDString("发送失败！请联系管理人员！", "SendCollabModelPlugin_7", "hr-heo-formplugin", new Object[0]));
        } finally {
            txHandle.close();
        }
    }

    /**
     * 发送协作消息
     */
    private void sendMessage(String pkId, String title, String content,Long userId, String tag){
        // Builds one message per remaining task, addressed to that task's person ids converted to
        // Long by setToList; the type, public account and operation values are fixed.
        Iterator personIt = this.modelSelPersonMap.entrySet().iterator();
        while(personIt.hasNext()) {
            Map.Entry personEntry = (Map.Entry)personIt.next();
            Set<String> value = (LinkedHashSet)personEntry.getValue();
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.setType("message");
            messageInfo.setTitle(title);
            messageInfo.setContent(content);
            messageInfo.setUserIds(setToList(value));
            messageInfo.setSenderId(userId);
            messageInfo.setSendTime(new Date(System.currentTimeMillis()));
            messageInfo.setPubaccNumber("flowassist");
            messageInfo.setOperation("edit");
            messageInfo.setTag(tag);
            MessageCenterServiceHelper.sendMessage(messageInfo);
        }
    }

    /*
     * set集合转成list集合
     * @param <values>
     */
    private List<Long> setToList(Set<String> values) {
        // Converts each id with Long.valueOf, so a non-numeric id throws NumberFormatException,
        // which sendCollab's catch turns into a rollback. An empty set gives an empty list.
        List list = new ArrayList(values.size());
        Iterator valueIt = values.iterator();
        while (valueIt.hasNext()) {
            String value = (String)valueIt.next();
            list.add(Long.valueOf(value));
        }
        return list;
    }


    /**
     * 如果是自由模板，每个协作任务都要有协作处理人
     */
    public Boolean checkSelPersonIsNull(HashMap<String, LinkedHashSet<String>> modelSelPersonMap){
        // Returns true when at least one entry has a null or empty person set. For example, {A:
        // [p1], B: []} gives true, and an empty map gives false. continue only moves to the next
        // entry, so the scan never stops early.
        Boolean flag = false;
        Iterator personIt = modelSelPersonMap.entrySet().iterator();
        while(personIt.hasNext()) {
            Map.Entry personEntry = (Map.Entry)personIt.next();
            Set<String> value = (LinkedHashSet)personEntry.getValue();
            if(value == null || value.size() <= 0){
                flag = true;
                continue;
            }
        }
        return flag;
    }

    /**
     * 保存入职协助人员对象
     */
    private void addSendCollabPerson(HashMap<String, Long> modelSelAsgnMap, HashMap<String, LinkedHashSet<String>> modelSelPersonMap){
        // Saves each task's person set against modelSelAsgnMap.get(key). A task key missing from
        // that map is passed as null. The remaining arguments are fixed values.
        Iterator personIt = modelSelPersonMap.entrySet().iterator();
        while(personIt.hasNext()) {
            Map.Entry personEntry = (Map.Entry)personIt.next();
            String key = (String)personEntry.getKey();
            Set<String> value = (LinkedHashSet)personEntry.getValue();
            SendCollabPersonServiceHelper.saveSendCollabPerson(value, modelSelAsgnMap.get(key), 1, "0", "","");
        }
    }

    /**
     * 点击事件
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Dispatches on the clicked control's key. labelswitchmodel and morelabel only reach here
        // through the listeners added in onGetControl.
        Control sControl = (Control)evt.getSource();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (sControl.getKey().equals("labelmodel") || sControl.getKey().equals("labelswitchmodel")) {
            //判断是否有模板
            DynamicObject[] dynamicObjects = ModelCollabServiceHelper.getAllCollabModel();
            // Null or empty template lists stop here with an error, so the picker never opens
            // empty.
            if (dynamicObjects==null || dynamicObjects.length<=0){
                this.getView().showErrorNotification(ResManager.loadKDString("暂无协助模板选择！", "SendCollabModelPlugin_8", "hr-heo-formplugin", new Object[0]));
                return;
            }
            //如果是切换模板和选择模板,则显示表单
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("heo_collabmodelf7");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The callback id heo_collabmodel sends the picked template to the template branch of
            // closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, "heo_collabmodel"));
            this.getView().showForm(showParameter);
        } else if (sControl.getKey().equals("labelfreedom") ) {
            //增加模板分配部分
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexline"});
            FlexPanelAp selModelFlexAp = getselModelFlexAp(ResManager.loadKDString("自由模板", "SendCollabModelPlugin_0", "hr-heo-formplugin", new Object[0]));
            this.getView().updateControlMetadata("flexmodel", selModelFlexAp.createControl());
            //根据协助方案显示模板分配部分
            HeoShowPageUitls.showRelatedPageInContainer("heo_sendcollabasgn", this.collabAsgnIdList, this.modelSelPersonMap,"flexcollabtype", this.getView(),formShowParameter.getParentPageId());
        }
        else if (sControl.getKey().equals("imageap")) {
            //点击图像时显示表单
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
            showParameter.setBillFormId("heo_onbrdprocedures");
            showParameter.setFormId("heo_onbrdbillf7");
            List<QFilter> qFilters = new ArrayList<>();
            QFilter statusFilter = new QFilter("enrollstatus", "=", "1");
            Long[] preEnrollStatusArray = PreOeStateServiceHelper.getPreOeState("1030");
            QFilter enrollOpStatus = new QFilter("preenrollstatus.id", "in", preEnrollStatusArray);
            qFilters.add(statusFilter);
            qFilters.add(enrollOpStatus);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, (String)null));
            // Sets the show type to modal again and gives the lookup a target key on the same
            // OpenStyle object assigned above.
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            showParameter.setLookUp(true);
            showParameter.setCloseCallBack(new CloseCallBack(this, "heo_onbrdprocedures"));
            this.getView().showForm(showParameter);
        }
        else if (sControl.getKey().contains("morelabel")){
            try{
                Object[] selectedRowIds = (Object[])HRJSONUtils.cast((String)formShowParameter.getCustomParam("selectedRowIds"),
                        Object[].class);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("heo_onbrdperson");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(new CloseCallBack(this, "heo_collabmodel"));
                showParameter.setCustomParam("selectedRowIds",HRJSONUtils.toString(selectedRowIds));
                this.getView().showForm(showParameter);
            }catch (IOException i){
                logger.error(i.getMessage());
            }
        }
    }

    /**
     * Removes one handler when its avatar raises a custom event. The key is split on headimage, so
     * a key such as headimage1001 yields "1001" as spliKey[1]. After the removal, the panel, the
     * count and the cache are rebuilt from the set.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String key = e.getKey();
        String[] spliKey = key.split("headimage");
        //获取多人员id集合
        try {
            // The set is reloaded from the cache because the field may not hold the latest handler
            // set when this event arrives.
            this.onBrdUserSet = (Set)HRJSONUtils.cast(this.getPageCache().get("onBrdUserSet"), Set.class);
        } catch (IOException o) {
            logger.error(o);
        }
        // Removal only happens while more than one handler remains, so the last handler can never
        // be removed; the panel is still rebuilt and re-cached.
        if(this.onBrdUserSet.size()>1){
            this.onBrdUserSet.remove(spliKey[1]);
        }
        //重新赋值
        FlexPanelAp imagePanelAp = createSelectedStaffPanelAp(this.onBrdUserSet);
        this.getView().updateControlMetadata("flexselectedstaff", imagePanelAp.createControl());
        //刷新人数
        Label labelapName = (Label)this.getView().getControl("personnumber");
        labelapName.setText(String.valueOf(this.onBrdUserSet.size()));
        //写入页面缓存
        try {
            this.getPageCache().put("onBrdUserSet", HRJSONUtils.toString(this.onBrdUserSet));
        } catch (IOException i) {
            logger.error(i);
        }
    }

    /**
     * 显示表单回调监听
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e){
        //获取回调表单返回数据
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)e.getReturnData();
        // Return data is null when the child form closes without a selection, and then nothing
        // changes.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (returnData != null){
            //多选模式下，获取多选返回的主键
            Object[] returnDataIds = returnData.getPrimaryKeyValues();
            // Template branch: only the first returned primary key is used, and the template's
            // name becomes the text of the selection box.
            if (StringUtils.equals(e.getActionId(), "heo_collabmodel")){
                DynamicObject collabModel = ModelCollabServiceHelper.getCollabModelById(Long.valueOf(returnDataIds[0].toString()));
                FlexPanelAp selModelFlexAp = getselModelFlexAp(collabModel.getString("name"));
                this.getView().setVisible(Boolean.TRUE, new String[]{"flexline"});
                this.getView().updateControlMetadata("flexmodel", selModelFlexAp.createControl());
                // Each assignment of the template adds its assignment id to the task set and maps
                // it to that assignment's person ids. Existing entries are kept, and an assignment
                // id seen again is overwritten.
                DynamicObject[] collabAsgnIds = ModelSelAsgnServiceHelper.getModelAsgns(Long.valueOf(returnDataIds[0].toString()));
                for (DynamicObject dynamicObject : collabAsgnIds) {
                    this.collabAsgnIdList.add(dynamicObject.getString("assignment.id"));
                    DynamicObject[] modelSelPersons = ModelSelPersonServiceHelper.getModelPersons(dynamicObject.getLong("id"));
                    this.modelSelPersonMap.put(dynamicObject.getString("assignment.id"), getPersonsId(modelSelPersons));
                    try{
                        // Both cache entries are rewritten after every assignment, so the last
                        // write holds the full selection. If the template has no assignments,
                        // nothing is cached, and sendCollab then reports the empty-template error
                        // if the key was never set before.
                        this.getPageCache().put("collabAsgnIdList", HRJSONUtils.toString(this.collabAsgnIdList));
                        this.getPageCache().put("modelSelPersonMap",HRJSONUtils.toString(this.modelSelPersonMap));
                    }catch (IOException i){
                        logger.error(i.getMessage());
                    }
                }
                // Reloads the task page into flexcollabtype with the updated collections.
                HeoShowPageUitls.showRelatedPageInContainer("heo_sendcollabasgn", this.collabAsgnIdList, this.modelSelPersonMap,"flexcollabtype", this.getView(),formShowParameter.getParentPageId());
            }else if (StringUtils.equals(e.getActionId(), "heo_onbrdprocedures")){
                //获取之前选中的所有人员信息
                try{
                    this.onBrdUserSet = (Set)HRJSONUtils.cast(this.getPageCache().get("onBrdUserSet"),Set.class);
                }catch (IOException i){
                    logger.error(i.getMessage());
                }
                //赋值选中办理人
                this.onBrdUserSet = arrayToSet(returnDataIds, this.onBrdUserSet);
                //动态拼接选中办理人员
                FlexPanelAp imagePanelAp = createSelectedStaffPanelAp(this.onBrdUserSet);
                this.getView().updateControlMetadata("flexselectedstaff", imagePanelAp.createControl());
                //刷新人数
                Label labelapName = (Label)this.getView().getControl("personnumber");
                // The count comes from the set size, so merged duplicates are not counted twice.
                labelapName.setText(String.valueOf(this.onBrdUserSet.size()));
                //写入页面缓存
                try {
                    this.getPageCache().put("onBrdUserSet", HRJSONUtils.toString(this.onBrdUserSet));
                }catch (IOException i){
                    logger.error(i.getMessage());
                }
            }
        }
    }

    /**
     * 拼接选中办理人员
     * @param selectedRowIds
     * @return
     */
    public FlexPanelAp createSelectedStaffPanelAp(Set<String> selectedRowIds) {
        // Converts each id to Long, loads the onboarding records and adds one avatar column per
        // record. After adding the twelfth column it appends the morelabel link and stops. For
        // example, 15 handlers show 12 avatars plus the link, 12 show 12 plus the link, and 11
        // show 11 with no link.
        FlexPanelAp selectedStaffFlexAp = this.createRowFlexPanelAp("flexselectedstaff", 1);
        //根据办理人id获取入职人员信息
        int size = selectedRowIds.size();
        int x = 0;
        Object[] ids = new Object[size];
        for (String id : selectedRowIds) {
            ids[x] = Long.valueOf(id);
            x++;
        }
        // The array is sized from the set, so an empty set queries with no ids and yields an empty
        // panel.
        DynamicObject[] selectedInfos = PreEnrollServiceHelper.getPreEenrollInfo(ids);
        //循环拼接入职人员
        for(int i = 0;i<selectedInfos.length;i++){
            // Every column receives the total record count, which decides the avatar style in
            // addOneSelectedStaffAp.
            FlexPanelAp oneSelectedStaffAp= addOneSelectedStaffAp(selectedInfos[i].getString("name"),selectedInfos[i].getString("picturefield"),selectedInfos[i].getString("id"),selectedInfos.length);
            selectedStaffFlexAp.getItems().add(oneSelectedStaffAp);
            //如果多余11条则呈现“更多”、结束循环
            if(i>10){
                LabelAp moreLabelAp = addClickLabelAp("morelabel",ResManager.loadKDString("查看更多人员", "SendCollabModelPlugin_9", "hr-heo-formplugin", new Object[0]),"#5E80EB");
                selectedStaffFlexAp.getItems().add(moreLabelAp);
                break;
            }
        }
        return selectedStaffFlexAp;
    }

    /**
     * 拼接单个入职人员
     * @param name
     * @param image
     * @return
     */
    public FlexPanelAp addOneSelectedStaffAp(String name,String image,String i,Integer persons){
        // Child keys are suffixed with the record id, for example headimage1001 and label1001.
        // onGetControl relies on the headimage prefix, and customEvent relies on the id that
        // follows it.
        FlexPanelAp OneSelectedStaffAp = this.createColumnFlexPanelAp("oneselectedstaff"+i,0);
        // A single handler gets a plain round ImageAp with a full image URL. Two or more handlers
        // get CustomImageAp avatars with the raw picture path and a delete style set, which is how
        // several handlers are shown.
        if(persons.intValue() <= 1){
            //人员头像
            ImageAp imageAp = addHeadImageApOne("headimage"+i,image);
            OneSelectedStaffAp.getItems().add(imageAp);
        }else{
            //人员头像
            CustomImageAp headImageAp = addHeadImageAp("headimage"+i,image);
            OneSelectedStaffAp.getItems().add(headImageAp.getCustomControlAp());
        }
        //人员姓名
        LabelAp labelAp = addLabelAp("label"+i,name);
        OneSelectedStaffAp.getItems().add(labelAp);
        return OneSelectedStaffAp;
    }

    /**
     * 可点击静态文本Ap
     * @param labelId
     * @param labelname
     * @return
     */
    private LabelAp addClickLabelAp(String labelId, String labelname, String color) {
        // The key morelabel matches the contains check in onGetControl and click, which is what
        // makes the generated link clickable. The border string is built as, for example,
        // 1px_solid_#5E80EB and drawn only on the bottom edge, as an underline.
        LabelAp labelAp = new LabelAp();
        labelAp.setId(labelId);
        labelAp.setKey(labelId);
        labelAp.setName(new LocaleString(labelname));
        labelAp.setClickable(true);
        labelAp.setForeColor(color);
        labelAp.setFontSize(12);
        labelAp.setAlignSelf("flex-end");
        Style style = new Style();
        //左边留白20，作为布局分割
        Margin margin = new Margin();
        margin.setLeft("20px");
        Border border = new Border();
        String borderStyle = "1px_solid_"+color;
        border.setBottom(borderStyle);
        style.setMargin(margin);
        style.setBorder(border);
        labelAp.setStyle(style);
        return labelAp;
    }

    /**
     * 静态文本Ap
     * @param labelId
     * @param labelname
     * @return
     */
    private LabelAp addLabelAp(String labelId, String labelname) {
        // Names are centred in a fixed 60px width so that they line up under 38px avatars.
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
     * 创建列flexpanelap
     * @param flexName
     * @return
     */
    private FlexPanelAp createColumnFlexPanelAp(String flexName, Integer grow) {
        // Each handler column stacks its avatar above its name, centred, with a 20px left gap
        // separating it from the previous column.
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
     * 封装头像组件
     * @param imageId
     * @param imageKey
     * @return
     */
    private CustomImageAp addHeadImageAp(String imageId, String imageKey){
        // The avatar path is set to the raw picture value, unlike addHeadImageApOne, which expands
        // it with HRImageUrlUtil. setDelStyle("1") is applied only to this variant.
        CustomImageAp imageAp = new CustomImageAp();
        imageAp.setId(imageId);
        imageAp.setKey(imageId);
        //设置图像的宽高
        imageAp.setWidth(new LocaleString("38px"));
        imageAp.setHeight(new LocaleString("38px"));
        //图片id
        imageAp.setPath(imageKey);
        imageAp.setDelStyle("1");
        //距离上下布局之间的margin为4px;
        Margin margin = new Margin();
        margin.setBottom("4px");
        Style style = new Style();
        style.setMargin(margin);
        imageAp.setStyle(style);
        return imageAp;
    }

    /**
     * 只有一个办理人时，封装头像组件
     * @param imageId
     * @param imageKey
     * @return
     */
    private ImageAp addHeadImageApOne(String imageId, String imageKey){
        // Used only when exactly one handler is shown. The 88px radius on a 38px square renders
        // the image as a circle.
        ImageAp imageAp = new ImageAp();
        imageAp.setId(imageId);
        imageAp.setKey(imageId);
        //设置图像的宽高
        imageAp.setWidth(new LocaleString("38px"));
        imageAp.setHeight(new LocaleString("38px"));
        //设置图片圆角
        imageAp.setRadius("88px");
        //图像全路径
        imageAp.setImageKey(HRImageUrlUtil.getImageFullUrl(imageKey));
        //距离上下布局之间的margin为4px;
        Margin margin = new Margin();
        margin.setBottom("4px");
        Style style = new Style();
        style.setMargin(margin);
        imageAp.setStyle(style);
        return imageAp;
    }

    /**
     * 创建行flex
     * @param flexName
     * @return
     */
    private FlexPanelAp createRowFlexPanelAp(String flexName, Integer grow) {
        // Sets only the key, not the id; the panel is placed by the flexselectedstaff entry in
        // loadCustomControlMetas or by updateControlMetadata.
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
     * 获取要跳转页面的人员信息并返回id集合
     * @param modelSelPersons
     */
    public LinkedHashSet<String> getPersonsId(DynamicObject[] modelSelPersons){
        // Collects each row's person.id string. LinkedHashSet keeps the query order and drops
        // repeats, and an empty array gives an empty set, which checkSelPersonIsNull later flags.
        LinkedHashSet<String> personIdSet = new LinkedHashSet();
        for(DynamicObject modelSelPerson : modelSelPersons){
            personIdSet.add(modelSelPerson.getString("person.id"));
        }
        return personIdSet;
    }


    /**
     *动态获取控件
     * @param e
     */
    @Override
    public void onGetControl(OnGetControlArgs e){
        // Generated controls are not known to the form's static metadata, so a Label or Image is
        // created on demand with this plugin as click listener. Without this step, clicks on the
        // switch link, the more link and the avatars would not reach click.
        String key = e.getKey();
        if (key.equals("labelswitchmodel") || key.contains("morelabel")){
            Label label = new Label();
            label.setKey(e.getKey());
            label.setView(this.getView());
            label.addClickListener(this);
            e.setControl(label);
        }
        else if(key.contains("headimage")){
            Image image = new Image();
            image.setKey(e.getKey());
            image.setView(this.getView());
            image.addClickListener(this);
            e.setControl(image);
        }
    }

    /**
     * 模板选择控件
     * @param name
     * @return
     */
    public FlexPanelAp getselModelFlexAp(String name){
        //模板分配flex
        FlexPanelAp flexPanelAp = getRowFlexAp("flexmodel");
        //选中状态模板内容、戴蓝色边框
        LabelAp chooseLabelAp = getChooseLabel("labelmodel", name, "#5E80EB");
        //模板切换键
        LabelAp switchLabelAp = getSwitchModelLabel("labelswitchmodel", ResManager.loadKDString("切换模板", "SendCollabModelPlugin_10", "hr-heo-formplugin", new Object[0]), "#5E80EB");
        // The selection box is always added, even when the free template is shown.
        flexPanelAp.getItems().add(chooseLabelAp);
        //判断协助模板是否有，如果有才展示‘切换模板’
        DynamicObject[] dynamicObjects = ModelCollabServiceHelper.getAllCollabModel();
        // Queries the templates again, so the switch link appears only when at least one template
        // exists; with none, the free template cannot be switched.
        if (dynamicObjects.length>0){
            FlexPanelAp switchModelAp = getFlexEndAp("flexswitchmodel");
            switchModelAp.getItems().add(switchLabelAp);
            flexPanelAp.getItems().add(switchModelAp);
        }
        return flexPanelAp;
    }

    /**
     * 获取行控件
     * @return
     */
    public FlexPanelAp getRowFlexAp(String id){
        // The id and key are both set to the given value, flexmodel, which is the control replaced
        // by updateControlMetadata. The margins separate the row from its neighbours by 20px above
        // and below.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setId(id);
        flexPanelAp.setKey(id);
        flexPanelAp.setDirection("row");
        flexPanelAp.setAlignItems("flex-end");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("20px");
        margin.setBottom("20px");
        style.setMargin(margin);
        flexPanelAp.setStyle(style);
        return flexPanelAp;
    }

    /**
     * 切换模板
     * @param name
     * @return
     */
    public LabelAp getSwitchModelLabel(String id, String name, String color){
        // Clickable label underlined with a 1px bottom border in the given colour; its
        // labelswitchmodel key is handled in click in the same way as labelmodel.
        LabelAp labelAp = new LabelAp();
        labelAp.setId(id);
        labelAp.setKey(id);
        labelAp.setName(new LocaleString(name));
        labelAp.setForeColor(color);
        Border border = new Border();
        String borderStyle = "1px_solid_"+color;
        border.setBottom(borderStyle);
        Style style = new Style();
        style.setBorder(border);
        labelAp.setStyle(style);
        labelAp.setClickable(true);
        return labelAp;
    }

    /**
     * 成员内容底部对齐
     * @param id
     * @return
     */
    public FlexPanelAp getFlexEndAp(String id){
        // Keeps the switch link bottom-aligned with the 70px selection box beside it.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setId(id);
        flexPanelAp.setKey(id);
        flexPanelAp.setDirection("row");
        flexPanelAp.setAlignItems("flex-end");
        flexPanelAp.setJustifyContent("flex-start");
        return flexPanelAp;
    }

    /**
     * 模板选中状态组件
     * @param name
     * @return
     */
    public LabelAp getChooseLabel(String id,String name, String color){
        // A 160px by 70px box with a 1px border on all four sides and 16px text, pushed down 20px
        // by top padding. It is set as not clickable.
        LabelAp labelAp = new LabelAp();
        labelAp.setId(id);
        labelAp.setKey(id);
        labelAp.setName(new LocaleString(name));
        labelAp.setWidth(new LocaleString("160px"));
        labelAp.setHeight(new LocaleString("70px"));
        labelAp.setRadius("4px");
        labelAp.setTextAlign("center");
        labelAp.setFontSize(16);
        Style style = new Style();
        Padding padding = new Padding();
        padding.setTop("20px");
        style.setPadding(padding);
        Border border = new Border();
        String borderStyle = "1px_solid_"+color;
        border.setTop(borderStyle);
        border.setLeft(borderStyle);
        border.setRight(borderStyle);
        border.setBottom(borderStyle);
        style.setBorder(border);
        Margin margin = new Margin();
        margin.setRight("20px");
        style.setMargin(margin);
        labelAp.setStyle(style);
        labelAp.setClickable(false);
        return labelAp;
    }

    /**
     * 数组转set并返回
     * @param array
     * @param stringSet
     * @return
     */
    public Set<String> arrayToSet(Object[] array,Set<String> stringSet){
        // Adds into the set it is given and returns that same set, so the caller's set is mutated.
        // Repeated ids collapse, for example [1001, 1002, 1001] gives {"1001", "1002"}, and a null
        // element becomes the string "null".
        for(int i=0;i<array.length;i++){
            stringSet.add(String.valueOf(array[i]));
        }
        return stringSet;
    }
}

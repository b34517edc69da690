/*
 * Shows the training experiences of one enrollment as a panel of cards built when the form loads;
 * each card has labels whose keys carry an action and a record id. Clicking a "delete" label asks
 * for confirmation and stores the id in this page's cache; the confirm callback then deletes the
 * record, writes an onboarding log entry and rebuilds the cards. Clicking "edit" opens the edit
 * form inside the parent's "trainpanel" container and switches the parent's toolbar buttons. Both
 * refresh paths replace the cards with an empty page in that container once no records remain.
 */
package kd.hr.heo.formplugin.web.file;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.heo.business.file.dataservice.TrainExpServiceHelper;
import kd.hr.heo.business.register.dataservice.PreOEOPLogServiceHelper;
import kd.hr.heo.business.register.dataservice.PrepareEnrollServiceHelper;
import kd.hr.heo.business.view.TrainExpView;
import kd.hr.heo.formplugin.web.util.PageEmbedUtils;

public class TrainExpPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(TrainExpPlugin.class);
    /**
     * Action id of the close callback passed to the edit form.
     */
    private final String FRESH_TRAIN = "freshtrain";

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Any control key containing "lbl" is built as a label with this plugin as its click
        // listener, so card labels created at runtime reach click.
        if(e.getKey().contains("lbl")){
            Label label = new Label();
            label.setKey(e.getKey());
            label.setView(this.getView());
            label.addClickListener(this);
            e.setControl(label);
        }
    }

    @Override
    public void loadCustomControlMetas( LoadCustomControlMetasArgs e){
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();
        Long enrollId = 0L;
        try {
            // "selectedRowIds" is parsed from JSON into a single Long; if parsing fails, the error
            // is only logged and enrollId stays 0.
            enrollId = (Long)HRJSONUtils.cast((String) formShowParameter.getCustomParam("selectedRowIds"), Long.class);
        } catch (IOException ex) {
        	 logger.error(ex.getMessage());
        }
        FlexPanelAp flex = generateView(enrollId);
        // Only the built panel's items are sent, under the id "dycardpanel", so the cards become
        // children of that existing container.
        Map<String, Object> ctrlMap = new HashMap();
        ctrlMap.put("id", "dycardpanel");
        ctrlMap.put("items", flex.createControl().get("items"));
        e.getItems().add(ctrlMap);
    }

    @Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctrl = (Control) evt.getSource();
        String clkKey = ctrl.getKey();
        // Label keys have the form action + "lbl" + record id; for example, "deletelbl123" splits
        // into "delete" and "123".
        String[] strs = clkKey.split("lbl");
        String clkLabel = strs[0];
        String carrerId = strs[1];
        switch (clkLabel){
            case "delete":
                //弹出确认框进行删除操作
                deleteData(carrerId);
                break;
            case "edit":
                // 打开子页面执行新增或编辑操作
                openEdit(carrerId);
                break;
            default:break;
        }
	}

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Runs when a form opened with this plugin as its close callback closes, and rebuilds the
        // cards.
        super.closedCallBack(closedCallBackEvent);
        // 刷新当前表单，即是容器
        freshFormView();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        int result = messageBoxClosedEvent.getResult().getValue();
        PageCache pageCache = new PageCache(this.getView().getPageId());
        String actionId = messageBoxClosedEvent.getCallBackId();
        //点击确认后进行删除操作
        if (result == 6 && "delete".equals(actionId)) {
            // deleteData put this record id into this page's cache before showing the box, because
            // the callback event carries no card id.
            long carrerFId = Long.parseLong(pageCache.get("trainId"));
            TrainExpServiceHelper.deleteOneData(carrerFId);
            Long enrollId = 0L;
            try {
                enrollId = (Long)HRJSONUtils.cast((String) this.getView().getFormShowParameter().getCustomParam("selectedRowIds"), Long.class);
            } catch (IOException ex) {
            	  logger.error(ex.getMessage());
            }
            //记录入职业务日志
            String userId = RequestContext.get().getUserId();
            // The log entry of type "2" is written against the enrollment and the current user's
            // id; if parsing selectedRowIds failed, it is written for enrollment 0.
            PreOEOPLogServiceHelper.savePerOEOLog("2", ResManager.loadKDString("培训经历","TrainExpPlugin_1","hr-heo-formplugin"),enrollId, Long.valueOf(userId));
        }
        //刷新制定列表页面
        freshFormView();
    }

    /**
     * 生成卡片
     * @param enrollId
     * @return
     */
    private FlexPanelAp generateView(Long enrollId){
        DynamicObject[] objects = TrainExpServiceHelper.getAllDataByEnrollId(enrollId);
        boolean hasEnrolled = false;
        // Status "1" lets the cards stay editable; the comment below covers every other value.
        String enrollStatus = PrepareEnrollServiceHelper.getDataById(enrollId,"enrollstatus").getString("enrollstatus");
        // Any status but "1" makes the cards read-only, and this flag is passed to every card built
        // below.
        if (!"1".equals(enrollStatus)){
            hasEnrolled = true;
        }
        TrainExpView trainExpView = new TrainExpView();
        FlexPanelAp allCardsPanel = trainExpView.cardsPanel();
        for(int i = 0 ; i < objects.length ; i++){
            FlexPanelAp cardPanelAp = trainExpView.buildCard(objects[i].getLong("id")+"",objects[i],hasEnrolled);
            allCardsPanel.getItems().add(cardPanelAp);
            int lastCard = i + 1;
            // Only the last card has its separator line painted white; it is reached as the first
            // child of the card's second item, which relies on the layout that buildCard produces.
            if(lastCard == objects.length){
                FlexPanelAp bottomPanel = (FlexPanelAp)cardPanelAp.getItems().get(1);
                FlexPanelAp linePanel = (FlexPanelAp)bottomPanel.getItems().get(0);
                linePanel.setBackColor("#ffffff");
            }
        }
        return allCardsPanel;
    }
    /**
     * 执行删除
     */
    private void deleteData(String carrerId){
        // The answer comes back through confirmCallBack with the callback id "delete".
        this.getView().showConfirm(ResManager.loadKDString("确认删除当前记录？","TrainExpPlugin_0","hr-heo-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete",this));
        PageCache pageCache=new PageCache(this.getView().getPageId());
        pageCache.put("trainId",carrerId);
    }

    /**
     * 打开编辑新增页面
     */
    private void openEdit(String fid){
        IFormView parentView = this.getView().getParentView();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("trainpanel");
        showParameter.setFormId("heo_trainexp_update");
        showParameter.setCustomParam("id",fid);
        // The close callback names another plugin class with the action id "freshtrain", so that
        // class handles the edit form closing.
        showParameter.setCloseCallBack(new CloseCallBack("kd.hr.heo.formplugin.web.file.PreoebpFilePlugin",FRESH_TRAIN));
        parentView.showForm(showParameter);
        String pageId = showParameter.getPageId();
        // The opened form's page id is stored under "trainId" in the parent page's cache;
        // deleteData uses the same key in this page's own cache for a record id.
        PageCache pageCache = new PageCache(this.getView().getFormShowParameter().getParentPageId());
        pageCache.put("trainId",pageId);

        parentView.showForm(showParameter);
        //工具栏显隐处理
        this.getView().getParentView().setVisible(false, "bar_addtrainexp");
        this.getView().getParentView().setVisible(true, "bar_cantrainexp","bar_savetrainexp");
        this.getView().sendFormAction(parentView);

    }

    /**
     * 刷新列表并处理无数据情况
     */
    private void freshFormView(){
        //刷新列表并处理无数据情况
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long enrollId = 0L;
        try {
            enrollId = (Long)HRJSONUtils.cast((String) formShowParameter.getCustomParam("selectedRowIds"), Long.class);
            // Parsing and reloading share one try block, so a parse failure logs the error and
            // skips the refresh entirely.
            DynamicObject[] objects = TrainExpServiceHelper.getAllDataByEnrollId(enrollId);
            if(ObjectUtils.isEmpty(objects)){
                // With no records left, the "trainpanel" container shows the empty page instead of
                // cards.
                FormShowParameter showParameter = PageEmbedUtils.inContainerParameter("heo_nullpage","trainpanel",enrollId);
                IFormView parentView = this.getView().getParentView();
                parentView.showForm(showParameter);
                this.getView().sendFormAction(parentView);
            } else{
                FlexPanelAp cardPanel = generateView(enrollId);
                // The key must match the id used in loadCustomControlMetas so that
                // updateControlMetadata replaces that same container.
                cardPanel.setKey("dycardpanel");
                this.getView().updateControlMetadata(cardPanel.getKey(),cardPanel.createControl());
            }

        } catch (IOException ex) {
        	logger.error(ex.getMessage());
        }
    }
}

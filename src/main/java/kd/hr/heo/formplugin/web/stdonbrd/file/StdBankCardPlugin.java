/*
 * Shows an enrollment's bank card records as cards built at runtime, and lets each card be edited
 * or deleted through clickable labels. The enrollment id is read from the "selectedRowIds" show
 * parameter in loadCustomControlMetas, afterBindData and freshFormView, and stays 0 when it can't
 * be read. generateView builds the card panel: loadCustomControlMetas fills the "cardpanel"
 * container with it, and freshFormView later replaces it under that same key. Clicks on labels
 * wired in onGetControl lead to openEdit, which embeds the update form in the parent's "bankpanel"
 * container, or to deleteData, whose confirmation comes back in confirmCallBack. The id of the
 * record to delete passes from deleteData to confirmCallBack through this page's PageCache under
 * "bankId".
 */
package kd.hr.heo.formplugin.web.stdonbrd.file;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.file.dataservice.BankInfoServiceHelper;
import kd.hr.heo.business.stdonbrd.StdOnbrdServiceHelper;
import kd.hr.heo.business.view.BankCardView;
import kd.hr.heo.formplugin.web.util.PageEmbedUtils;

public class StdBankCardPlugin extends AbstractFormPlugin {

    private final static Log logger = LogFactory.getLog(StdBankCardPlugin.class);
    /**
     * Action id given to the CloseCallBack of the editor opened in openEdit.
     */
    private final String FRESH_BANK = "freshbank";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 获取入职信息的id
        Long enrollId = 0L;
        // If the parameter can't be read, the error is logged and enrollId stays 0, so the query
        // below then matches only records whose person is 0.
        try {
            String idStr = (String) this.getView().getFormShowParameter().getCustomParam("selectedRowIds");
            enrollId = (Long) HRJSONUtils.cast(idStr, Long.class);
        } catch (IOException e1) {
            logger.error(e1);
        }

        // The status is read from the parent page's cache, so the parent must have stored
        // "pagestatus" there; any other value, including null, leaves every card's panel visible.
        String pageStatus = (String) new PageCache(this.getView().getParentView().getPageId()).get("pagestatus");
        // 当父页面已保存或者已生效，则无法进行删除和修改，则隐藏删除按钮
        if (HRStringUtils.equals(pageStatus, OperationStatus.VIEW.toString())) {
            HRBaseServiceHelper bankServiceHelper = new HRBaseServiceHelper("heo_stdbankcard_update");
            QFilter personFilter = new QFilter("person", "=", enrollId);
            // Only ids are loaded, because each id gives the key of a card's "oppanel" to hide.
            DynamicObject[] bankCardObjects = bankServiceHelper.queryOriginalArray("id", new QFilter[]{personFilter});

            // 隐藏删除按钮
            for (int i = 0; i < bankCardObjects.length; i++) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"oppanel" + bankCardObjects[i].getLong("id")});
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String controlKey = e.getKey();
        // Any key containing "label" gets a new Label bound to this view, with this plugin as its
        // click listener, so clicks on the card labels reach click().
        if (controlKey.contains("label")) {
            Label label = new Label();
            label.setKey(e.getKey());
            label.setView(this.getView());
            label.addClickListener(this);
            e.setControl(label);
        }
    }

    /**
     * 监听单击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String clkKey = ctrl.getKey();
        // Keys are split around "label": "dellabel1001" gives action "del" and record id "1001",
        // and "editlabel1001" opens the editor for record 1001. Any other prefix matches no case
        // and does nothing.
        String[] strs = clkKey.split("label");

        String clkLabel = strs[0];
        String carrerId = strs[1];

        switch (clkLabel) {
            case "del":
                deleteData(carrerId);
                break;
            case "edit":
                openEdit(carrerId);
                break;
        }
    }

    /**
     * 打开编辑页面
     *
     * @param fid
     */
    private void openEdit(String fid) {
        IFormView parentView = this.getView().getParentView();
        BaseShowParameter showParameter = new BaseShowParameter();
        // The update form opens inside the parent's "bankpanel" container, on the primary key of
        // the clicked record.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("bankpanel");
        showParameter.setFormId("heo_stdbankcard_update");
        showParameter.setPkId(fid);
        // The close callback names PreoebpFilePlugin with action FRESH_BANK, so that plugin, not
        // this one, gets the close event.
        showParameter.setCloseCallBack(new CloseCallBack("kd.hr.heo.formplugin.web.file.PreoebpFilePlugin", FRESH_BANK));
        parentView.showForm(showParameter);
        // The embedded editor's page id goes into the parent page's cache under "bankId". That
        // cache is separate from this page's cache, which deleteData and confirmCallBack share.
        String pageId = showParameter.getPageId();
        PageCache pageCache = new PageCache(this.getView().getFormShowParameter().getParentPageId());
        pageCache.put("bankId", pageId);
        parentView.showForm(showParameter);
        // While the editor is open, the parent hides its add button and shows cancel and save.
        // sendFormAction then sends the parent view's changes along with this view's response.
        this.getView().getParentView().setVisible(Boolean.FALSE, new String[]{"bar_addbank"});
        this.getView().getParentView().setVisible(Boolean.TRUE, new String[]{"bar_cancerbank", "bar_savebank"});
        this.getView().sendFormAction(parentView);
    }

    /**
     * 删除数据
     *
     * @param carrerId
     */
    private void deleteData(String carrerId) {
        // The confirm box carries callback id "delete", which confirmCallBack checks before it
        // deletes anything.
        this.getView().showConfirm(ResManager.loadKDString("确认删除当前记录？", "StdBankCardPlugin_0",
                        "hr-heo-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("delete", this));

        // The id is kept in this page's cache because the user's answer arrives later, in
        // confirmCallBack, which reads it back from the "bankId" key.
        PageCache pageCache = new PageCache(this.getView().getPageId());
        pageCache.put("bankId", carrerId);
    }

    /**
     * 自定义控件数据初始化
     *
     * @param e
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The source here is the form show parameter, read before the view is bound, so the
        // enrollment id is taken straight from it.
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        // 获取入职信息的id
        Long enrollId = 0L;
        try {
            String idStr = (String) formShowParameter.getCustomParam("selectedRowIds");
            enrollId = (Long) HRJSONUtils.cast(idStr, Long.class);
        } catch (IOException e1) {
            logger.error(e1.getMessage());
        }

        FlexPanelAp panelAp = generateView(enrollId);
        // Only the items of the generated panel are sent, under the id "cardpanel", so they fill
        // that container on the form.
        Map<String, Object> collabTypeMap = new HashMap<>();
        collabTypeMap.put("id", "cardpanel");
        collabTypeMap.put("items", panelAp.createControl().get("items"));
        e.getItems().add(collabTypeMap);
    }

    /**
     * 初始化子表单数据卡片
     *
     * @param enrollId
     * @return 子表单卡片组
     */
    private FlexPanelAp generateView(Long enrollId) {
        // Loads every bank card record of the enrollment; an empty array gives a panel with no
        // cards.
        DynamicObject[] objects = BankInfoServiceHelper.getAllDataByEnrollId(enrollId);
        // hasEnrolled is true (the cards are editable) when the enrollment's audit status is "A"
        // or "G", or when no enrollment record is found; the card view takes the read-only flag.
        boolean hasEnrolled = false;

        // Only the auditstatus field of the enrollment is fetched, since that alone decides
        // whether cards are editable.
        DynamicObject enrollObject = StdOnbrdServiceHelper.getOriginalDataById(enrollId, "auditstatus");
        if (enrollObject != null) {
            String auditStatus = enrollObject.getString("auditstatus");
            if (HRStringUtils.equals("A", auditStatus) || HRStringUtils.equals("G", auditStatus)) {
                hasEnrolled = true;
            }
        } else {
            hasEnrolled = true;
        }

        BankCardView bankCardView = new BankCardView();
        FlexPanelAp allCardsPanel = bankCardView.cardsPanel();

        for (int i = 0; i < objects.length; i++) {
            // Each card is keyed by its record id as text, so id 1001 becomes "1001". These are
            // the ids that afterBindData uses for "oppanel" keys and that click() splits out of
            // label keys.
            FlexPanelAp cardPanelAp = bankCardView.buildCard(objects[i].getLong("id") + "", objects[i], !hasEnrolled);
            allCardsPanel.getItems().add(cardPanelAp);
        }
        return allCardsPanel;
    }

    /**
     * 刷新数据
     */
    private void freshFormView() {
        // Rebuilds the cards after a change. If the enrollment has no bank cards left, the
        // parent's "bankpanel" container shows the empty page instead. Otherwise the panel is
        // generated again and swapped in under "cardpanel", the key used at load time.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取入职信息的id
        Long enrollId = 0L;
        try {
            String idStr = (String) formShowParameter.getCustomParam("selectedRowIds");
            enrollId = (Long) HRJSONUtils.cast(idStr, Long.class);

            if (!BankInfoServiceHelper.isExists(enrollId)) {  // 判断是否还有剩余数据  没有则返回一张空页面
                FormShowParameter showParameter = PageEmbedUtils.inContainerParameter("heo_stdnullpage",
                        "bankpanel", enrollId);
                IFormView parentView = this.getView().getParentView();
                parentView.showForm(showParameter);
                // The empty page is shown on the parent view, so the parent's changes are sent
                // with this view's response.
                this.getView().sendFormAction(parentView);
            } else { // 刷新列表数据
                FlexPanelAp cardPanel = generateView(enrollId);
                cardPanel.setKey("cardpanel");
                this.getView().updateControlMetadata(cardPanel.getKey(), cardPanel.createControl());
            }
        } catch (IOException e1) {
            // If the id can't be read, neither branch runs and the cards stay as they were.
            logger.error(e1.getMessage());
        }
    }

    /**
     * 删除返回事件
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        int result = messageBoxClosedEvent.getResult().getValue();

        PageCache pageCache = new PageCache(this.getView().getPageId());
        String actionId = messageBoxClosedEvent.getCallBackId();

        // Only an OK on the OKCancel box of a "delete" removes the record, but the panel is
        // refreshed whatever the result.
        if (result == MessageBoxResult.OK.getValue() && "delete".equals(actionId)) {
            // The id that deleteData saved as text, taken from the label key, is parsed back to a
            // long before the record is deleted.
            long carrerFId = Long.parseLong(pageCache.get("bankId"));
            BankInfoServiceHelper.deleteOneData(carrerFId);
        }

        freshFormView(); // 刷新cardpanel
    }
}

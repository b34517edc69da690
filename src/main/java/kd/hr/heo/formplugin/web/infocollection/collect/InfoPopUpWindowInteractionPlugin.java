/*
 * Drives a subpage of an information-collection form where entry rows are added, edited and
 * deleted through modal popups, and where a checkbox records whether the page's entry is dispensed
 * with. Before binding, it hides hint controls on mandatory pages and editing controls once the
 * pre-enrollment record is submitted. Clicks on generated image or label keys open the page's edit
 * form or a delete confirmation, and both popups report back through one close callback keyed by
 * this view's entity id. The hidden-input flags live in the page cache: initialize restores them,
 * opening a popup snapshots them, and a save or close on the popup form commits or restores that
 * snapshot.
 */
package kd.hr.heo.formplugin.web.infocollection.collect;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.infocollection.AnchorRelatePageServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoTipsUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplatePreviewUtils;

/**
 * 信息录入弹窗插件
 */
public class InfoPopUpWindowInteractionPlugin extends AbstractFormPlugin {

    /**
     * Current flags keyed by strings such as "inputimage" plus a node id; reloaded from the page
     * cache in initialize, so values only carry between calls through that cache.
     */
    private Map<String, Boolean> isHaddenInput = new HashMap<>();

    /**
     * Snapshot taken when a popup opens; the close operation reads it to put the parent's image
     * and flex back as they were.
     */
    private Map<String, Boolean> oldIsHaddenInput = new HashMap<>();

    private static final String KEY_TABLE_HEO_OTHERINFO = "heo_otherinfo";
    private static final String KEY_CHECK_STATUS = "checkstatus";
    private static final String KEY_ONBRD_ID = "onbrdid";
    private static final String KEY_APGE_CODE = "pagecode";
    /**
     * Only id and checkstatus are loaded, which is all updateOrSaveOtherInfo needs to change an
     * existing row.
     */
    private static final String KEY_HEO_OTHER_QUERY_FIELD = "id,checkstatus";
    private static final String KEY_CHECKBOX = "checkbox";
    /**
     * Controls hidden while the checkbox is ticked and shown again when it is cleared.
     */
    private static final String[] IS_HIDDEN_LABEL_ARRAY = {"newlabel", "flexcontext"};
    private static final String KEY_EDITPAGE = "editpage";
    private static final String KEY_SAVE = "btnsave";

    @Override
    public void beforeBindData(EventObject e) {
        // Hint controls are handled first, then the submit check, so a submitted record also hides
        // the add label and editing buttons.
        super.beforeBindData(e);
        // 当前页签-》大流程
        Map<String, String> pageMap = InfoCollectionUtils.getAnchorRelateByNumber(getView());
        guideTips(pageMap);
        submitVisible();
    }

    private void submitVisible() {
        // 提交后只可查看数据
        Long personId = TemplatePreviewUtils.getPersonId(getView().getFormShowParameter());
        // Without a pre-enrollment record for the person the page stays editable.
        DynamicObject info = PreEnrollServiceHelper.getPreEenrollInfo(personId);
        if (null == info) {
            return;
        }
        // Only an operation value of "3" locks the page; the checkbox stays visible but disabled
        // so its saved state can still be seen.
        if (info.getString("operation").equals("3")) {
            getView().setVisible(false, new String[]{"editimage", "newlabel", "dotlabel", "buttonap", "buttonflex", "delete", "edit"});
            getView().setEnable(false, new String[]{"checkbox"});
        }
    }

    private void guideTips(Map<String, String> map) {
        // 必填页签时隐藏提示标签和勾选框
        Label label = getView().getControl("titlename");
        // Both labels must exist on the form; otherwise nothing is hidden.
        Label titleLabel = getView().getControl("titlelabel");
        if (null == label || null == titleLabel) {
            return;
        }
        // Only the exact string "true" under "ismustinput" hides the hint label and checkbox,
        // since a mandatory page cannot be skipped.
        if (!HRStringUtils.equals(Boolean.TRUE.toString(), map.get("ismustinput"))) {
            return;
        }
        getView().setVisible(false, new String[]{"labelap1", "titlelabel", "checkbox"});
    }


    @Override
    public void initialize() {
        super.initialize();
        IPageCache pageCache = InfoCollectionUtils.getPageCache(getView());
        isHaddenInput = InfoCollectionUtils.getMustInputCache(pageCache, "isHaddenInput");
        oldIsHaddenInput = InfoCollectionUtils.getMustInputCache(pageCache, "oldIsHaddenInput");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // "newlabel" is a fixed control, so it gets a listener here; the keyed image and label
        // controls get theirs in onGetControl.
        this.addClickListeners("newlabel");
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // "editimage" must be tested before "edit", because every "editimage" key also contains
        // "edit" and would otherwise be built as a Label.
        if (key.contains("editimage")) {
            Image image = new Image();
            image.setKey(key);
            image.setView(this.getView());
            image.addClickListener(this);
            e.setControl(image);
        } else if (key.contains("edit") || key.contains("delete") || key.contains("buttonap")) {
            Label label = new Label();
            label.setKey(key);
            label.setView(this.getView());
            label.addClickListener(this);
            e.setControl(label);
        } else if (key.contains("checkbox")) {
            // The checkbox gets no click listener; its changes arrive through propertyChanged
            // instead.
            FieldEdit fieldEdit = new FieldEdit();
            fieldEdit.setKey(key);
            fieldEdit.setEntryKey(key);
            fieldEdit.setView(this.getView());
            e.setControl(fieldEdit);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Same order rule as onGetControl: image and add keys open an empty popup before the
        // generic "edit" branch is tried. A non-numeric suffix after "edit" makes Long.valueOf
        // throw NumberFormatException.
        if (key.contains("editimage") || key.contains("newlabel") || key.equals("buttonap")) {
            showWindow(null);
        } else if (key.contains("edit")) {
            String[] editString = key.split("edit");
            // Keys of the form "edit<id>" carry the row's primary key after "edit"; split yields
            // ["", "<id>"] so index 1 is the id. A key with nothing after "edit" opens the popup
            // without a row id.
            showWindow(editString.length > 1 ? Long.valueOf(editString[1]) : null);
        } else if (key.contains("delete")) {
            delete(key);
        }
    }

    private void delete(String key) {
        // Preview pages never delete data.
        if (TemplatePreviewUtils.isPreviewPage(getView().getFormShowParameter())) {
            return;
        }
        // 当前页签
        Map<String, String> pageMap = InfoCollectionUtils.getCurrentPageMap(getView());
        // 查询信息录入页已有数据
        String basepage = pageMap.get("basepage");
        DynamicObject[] dynamicObjects = AnchorRelatePageServiceHelper.selectMultiData(basepage, TemplatePreviewUtils.getPersonId(this.getView().getFormShowParameter()));
        // Exactly one existing row asks for confirmation in a separate window; with zero or
        // several rows, for example 3, the row is deleted at once through deleteData.
        if (dynamicObjects.length == 1) {
            showDeleteWindows(pageMap, key);
        } else {
            deleteData(pageMap, key);
        }
    }

    private void showDeleteWindows(Map<String, String> pageMap, String key) {
        // The parent page id is passed on so the confirmation window can reach the same page tree.
        Object pageId = getView().getFormShowParameter().getCustomParam("parentPageId");
        String[] editString = key.split("delete");
        // A key with no row id after "delete" names no row to delete, so no window opens.
        if (editString.length < 2) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("heo_deletewindows");
        formShowParameter.setCustomParam("pageid", pageMap.get("basepage"));
        // Only the row id text after "delete" is handed over, e.g. "delete42" gives "42".
        formShowParameter.setCustomParam("editstring", editString[1]);
        formShowParameter.setCustomParam("parentPageId", pageId);
        // The entity id as action id lets closedCallBack recognise this window's return.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, this.getView().getEntityId()));
        this.getView().showForm(formShowParameter);
    }

    private void deleteData(Map<String, String> pageMap, String key) {
        String basePage = pageMap.get("basepage");
        DynamicObject[] dynamicObjects = AnchorRelatePageServiceHelper.selectMultiData(basePage, TemplatePreviewUtils.getPersonId(this.getView().getFormShowParameter()));
        // A count of one or less before deletion means the last row is going, so the parent's
        // image and edit flex are switched back with true.
        if (dynamicObjects.length <= 1) {
            // 修改必填项图影像 编辑栏
            IPageCache pageCache = InfoCollectionUtils.getPageCache(this.getView());
            InfoCollectionUtils.modifyInputImageFlex(true, this.getView().getParentView(), pageMap, pageCache);
        }
        // 当点添加时不能删除数据 只能在编辑时删除
        String[] editString = key.split("delete");
        // A bare "delete" key has no row id, so nothing is removed but the views still refresh.
        if (editString.length > 1) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(basePage);
            serviceHelper.deleteOne(editString[1]);
        }
        this.getView().updateView();
        // The parent is only refreshed and pushed to the client when the page cache holds a
        // "refresh" entry.
        if (getPageCache().get("refresh") != null) {
            this.getView().getParentView().updateView();
            this.getView().sendFormAction(getView().getParentView());
        }
    }


    private void showWindow(Long pkId) {
        // 获取当前页签
        Map<String, String> map = InfoCollectionUtils.getCurrentPageMap(this.getView());
        // With no current page entry there is no edit form to open.
        if (map.isEmpty()) {
            return;
        }
        // 弹出信息录入
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The edit form id comes from the page entry's "editpage"; the caption is set only when a
        // name is present.
        showParameter.setFormId(map.get(KEY_EDITPAGE));
        String caption = map.get("name");
        if (HRStringUtils.isNotEmpty(caption)) {
            showParameter.setCaption(caption);
        }
        Object pageId = getView().getFormShowParameter().getCustomParam("parentPageId");
        showParameter.setCustomParam("parentPageId", pageId);
        TemplatePreviewUtils.setPagePreview(showParameter, this.getView().getFormShowParameter().getCustomParams().get("isPreview"));
        // The person id travels as "id"; "pkId" is added only for edits, so an add opens the form
        // without a row.
        showParameter.setCustomParam("id", TemplatePreviewUtils.getPersonId(this.getView().getFormShowParameter()));
        if (pkId != null) {
            showParameter.setCustomParam("pkId", pkId);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, this.getView().getEntityId()));
        this.getView().showForm(showParameter);
        // The snapshot shares the same map object as the current flags; it is also written to the
        // cache as JSON so later calls can restore it in initialize.
        oldIsHaddenInput = isHaddenInput;
        IPageCache pageCache = InfoCollectionUtils.getPageCache(this.getView());
        pageCache.put("oldIsHaddenInput", SerializationUtils.toJsonString(oldIsHaddenInput));
        // 修改影像 编辑栏
        InfoCollectionUtils.modifyInputImageFlex(true, getView().getParentView(), map, pageCache);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (KEY_CHECKBOX.equals(e.getProperty().getName())) {
            // The cast unboxes the model value, so a null value would throw NullPointerException.
            boolean ischeckbox = (boolean) this.getView().getModel().getValue(KEY_CHECKBOX);
            //需要在信息录入弹窗中修改该值
            IPageCache pageCache = InfoCollectionUtils.getPageCache(this.getView());

            //获取当前页面对象【此处是获取选中的那一行数据对应的当前的行数据】
            Map<String, String> map = InfoCollectionUtils.getCurrentPageMap(this.getView());
            // 勾选时隐藏新增标签和flex
            this.getView().setVisible(!ischeckbox, IS_HIDDEN_LABEL_ARRAY);

            //控制主界面的必填项、影像和flex可见或者不可见
            InfoCollectionUtils.modifyInputImageFlex(!ischeckbox, this.getView().getParentView(), map, pageCache);

            // Pushes the parent view's pending changes to the client so the image and flex change
            // shows at once.
            this.getView().sendFormAction(this.getView().getParentView());

            // The ticked state is stored after the screen changes, so it persists across visits.
            updateOrSaveOtherInfo(ischeckbox);
        }
    }

    private void updateOrSaveOtherInfo(boolean ischeckbox) {
        Map<String, String> map = InfoCollectionUtils.getCurrentPageMap(this.getView());
        //editpage 作为表格唯一标识
        String editpage = map.get(KEY_EDITPAGE);
        // Without an edit page code the state cannot be stored, since that code identifies the
        // record.
        if (HRStringUtils.isEmpty(editpage)) {
            return;
        }
        // Unboxing the person id into a long throws NullPointerException if it is null.
        long onbrdId = TemplatePreviewUtils.getPersonId(this.getView().getFormShowParameter());
        IHRBaseDao baseDao = HRBaseDaoFactory.getInstance(KEY_TABLE_HEO_OTHERINFO);
        // One record per person and page code: ticked is stored as 1, cleared as 0.
        QFilter[] filters = new QFilter[]{new QFilter(KEY_ONBRD_ID, "=", onbrdId),
                new QFilter(KEY_APGE_CODE, "=", editpage)};
        DynamicObject dynamicObject = baseDao.queryOne(KEY_HEO_OTHER_QUERY_FIELD, filters);
        if (dynamicObject != null) {
            dynamicObject.set(KEY_CHECK_STATUS, ischeckbox ? 1 : 0);
            baseDao.updateOne(dynamicObject);
        } else {
            dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType(KEY_TABLE_HEO_OTHERINFO));
            dynamicObject.set(KEY_APGE_CODE, editpage);
            dynamicObject.set(KEY_ONBRD_ID, onbrdId);
            dynamicObject.set(KEY_CHECK_STATUS, ischeckbox ? 1 : 0);
            baseDao.saveOne(dynamicObject);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Both the entry popup and the delete confirmation use this view's entity id, so any other
        // callback is ignored.
        if (!StringUtils.equals(e.getActionId(), this.getView().getEntityId())) {
            return;
        }
        // 保存返回
        if (Boolean.TRUE.equals(e.getReturnData())) {
            IPageCache pageCache = InfoCollectionUtils.getPageCache(this.getView());
            // 当前数据行
            Map<String, String> map = InfoCollectionUtils.getCurrentPageMap(this.getView());
            //控制主界面的必填项、影像和flex可见或者不可见
            InfoCollectionUtils.modifyInputImageFlex(Boolean.TRUE, this.getView().getParentView(), map, pageCache);
            this.getView().sendFormAction(getView().getParentView());
        }
        // The list is redrawn after every matching close so added, edited or deleted rows appear.
        this.getView().updateView();
        if (getPageCache().get("refresh") != null) {
            this.getView().getParentView().updateView();
            this.getView().sendFormAction(getView().getParentView());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The platform's own message is suppressed; success is reported on the collection page
        // (the parent's parent) and failure through the parent view instead.
        afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
        // This plugin also runs on the popup form itself, where "parent" is this subpage and its
        // parent is the collection page.
        String key = afterDoOperationEventArgs.getOperateKey();
        IPageCache pageCache = InfoCollectionUtils.getPageCache(this.getView());

        // 当前页签信息
        Map<String, String> map = InfoCollectionUtils.getCurrentPageMap(this.getView());
        if (KEY_SAVE.equals(key)) {
            // 保存操作后保留图像必填项个数; the page's own save (do_save) stores the row
            OperationResult opResult = this.getView().invokeOperation("do_save");
            if (opResult.isSuccess()) {
                this.getView().getParentView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "InfoPopUpWindowInteractionPlugin_0", "hr-heo-formplugin", new Object[0]));
                this.getView().sendFormAction(this.getView().getParentView().getParentView());
                // After a successful save the form switches to view mode so the saved row cannot
                // be edited further without reopening.
                this.getView().setStatus(OperationStatus.VIEW);
                // The collection page gets false here, unlike the true passed when a popup opens
                // or a row is deleted.
                InfoCollectionUtils.modifyInputImageFlex(false, this.getView().getParentView().getParentView(), map, pageCache);
                // "close" restores this snapshot: from now on it is the saved state
                pageCache.put("oldIsHaddenInput", pageCache.get("isHaddenInput"));
            } else {
                // Failure tips go through the parent view with this view as context, since the
                // platform message was turned off above.
                InfoTipsUtils.showWindowsTips(opResult, this.getView().getParentView(), this.getView());
            }
        } else if ("close".equals(key)) {
            Map<String, String> pageMap = InfoCollectionUtils.getAnchorRelateByNumber(this.getView());
            // The node id picks the flag: for node id "7" the key is "inputimage7" in the snapshot
            // restored from the cache.
            String nodeId = pageMap.get("nodeid");
            // 修改影像
            InfoCollectionUtils.modifyInputImageFlex(oldIsHaddenInput.get("inputimage" + nodeId), this.getView().getParentView().getParentView(), map, pageCache);
        }
    }
}

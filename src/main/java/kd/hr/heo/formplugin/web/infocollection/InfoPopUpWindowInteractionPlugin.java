/*
 * Drives a page embedded in an information-collection parent view. The page lists the rows of one
 * page, opens an edit form for a new or existing row, deletes rows, and stores a "nothing to fill"
 * checkbox, keeping the parent's required-input markers in step through
 * InfoCollectionUtils.modifyInputImageFlex. Most handlers first fetch the anchor-relate record for
 * this view's entity id and the parent's entity id. That record supplies basepage, editpage,
 * pagenumber, pageseq and ismustinput. Required-input flags are loaded from the parent page cache;
 * showWindow snapshots them there and the close operation restores this page's marker.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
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
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.heo.business.infocollection.AnchorRelatePageServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoTipsUtils;

/**
 * 弹窗的窗体插件
 */
public class InfoPopUpWindowInteractionPlugin extends AbstractFormPlugin {
    /**
     * Required-input flags passed to every modifyInputImageFlex call; initialize replaces this
     * empty map with the one cached on the parent page under "isHaddenInput", so it stays empty
     * only when there is no parent view.
     */
    private Map<String, Boolean> isHaddenInput = new HashMap<>();
    /**
     * Snapshot written by showWindow before the edit form opens, and read back on the close
     * operation under "inputimage" followed by the anchor's pageseq.
     */
    private Map<String, Boolean> oldIsHaddenInput = new HashMap<>();
    private static final String KEY_TABLE_HEO_OTHERINFO = "heo_otherinfo";
    private static final String KEY_CHECK_STATUS = "checkstatus";
    private static final String KEY_ONBRD_ID = "onbrdid";
    private static final String KEY_APGE_CODE = "pagecode";
    /**
     * Only the id and checkstatus are read when looking up an existing heo_otherinfo row;
     * updateOne then writes the changed checkstatus back.
     */
    private static final String KEY_HEO_OTHER_QUERY_FIELD = "id,checkstatus";
    private static final String KEY_CHECKBOX = "checkbox";
    /**
     * Hidden while the checkbox is ticked and shown again when it is cleared.
     */
    private static final String[] IS_HIDDEN_LABEL_ARRAY = new String[]{"newlabel", "flexcontext"};
    private static final String KEY_EDITPAGE = "editpage";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The anchor lookup needs both this view's entity id and the parent's, so this page must
        // be opened inside a parent view.
        IFormView outSideView = this.getView().getParentView();
        DynamicObject dynamicObject = InfoCollectionUtils.getAnchorRelateByNumber(this.getView().getEntityId(), outSideView.getEntityId(), outSideView);
        // 必填页面隐藏标题提示和复选框
        this.guideTips(dynamicObject);
        this.submitVisible();
    }

    /**
     * 提交成功后提交按钮设置为不可见
     */
    private void submitVisible(){
        // getId falls back to 0 when the form has no "id" parameter, so the lookup then runs with
        // 0.
        Long personId = this.getId();
        DynamicObject info = PreEnrollServiceHelper.getPreEenrollInfo(personId);
        if(info == null){
            return;
        }
        // Operation "3" on the pre-enrollment record makes the page read-only: the add, edit and
        // delete controls are hidden and the checkbox is disabled, so updateOrSaveOtherInfo can no
        // longer be triggered.
        if (info.getString("operation").equals("3")){
            this.getView().setVisible(Boolean.FALSE, new String[]{"editimage", "newlabel", "dotlabel", "buttonap", "buttonflex", "delete", "edit"});
            this.getView().setEnable(Boolean.FALSE, KEY_CHECKBOX);
        }
    }
    /**
     * 必填页面时隐藏标题提示和复选框
     * @param dynamicObject
     */
    private void guideTips(DynamicObject dynamicObject) {
        Label label = this.getView().getControl("titlename");
        Label titleLabel = this.getView().getControl("titlelabel");
        // Only layouts that carry both title labels are affected; on a page flagged ismustinput
        // the checkbox is hidden, so the page cannot be marked as having nothing to fill.
        if (label != null && titleLabel != null) {
            Boolean isMustInput = dynamicObject.getBoolean("ismustinput");
            if (isMustInput) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"labelap1", "titlelabel", "checkbox"});
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Without a parent view there is no page cache to read, so both maps stay empty.
        if (this.getView().getParentView() == null) {
            return;
        }
        // Both maps come from the parent page's cache, which showWindow also writes to, keyed by
        // the parent page id.
        IPageCache pageCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
        // 必填项，使用缓存
        this.isHaddenInput = InfoCollectionUtils.getMustInputCache(pageCache, "isHaddenInput");
        this.oldIsHaddenInput = InfoCollectionUtils.getMustInputCache(pageCache, "oldIsHaddenInput");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"newlabel"});
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // The "editimage" test must come first, because such keys also contain "edit" and would
        // otherwise fall into the Label branch. Images and labels created here get this plugin as
        // click listener, so dynamically keyed add, edit and delete controls reach click. Checkbox
        // keys get a field editor bound to an entry of the same key, and any other key is left to
        // the framework.
        if (key.contains("editimage")) {
            Image image = new Image();
            image.setKey(key);
            image.setView(this.getView());
            image.addClickListener(this);
            e.setControl(image);
        } else if (!key.contains("edit") && !key.contains("delete") && !key.contains("buttonap")) {
            if (key.contains(KEY_CHECKBOX)) {
                FieldEdit fieldEdit = new FieldEdit();
                fieldEdit.setKey(key);
                fieldEdit.setEntryKey(key);
                fieldEdit.setView(this.getView());
                e.setControl(fieldEdit);
            }
        } else {
            Label label = new Label();
            label.setKey(key);
            label.setView(this.getView());
            label.addClickListener(this);
            e.setControl(label);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // "buttonap" must match exactly while the others match as substrings; as in onGetControl,
        // "editimage" is tested before "edit".
        if (!key.contains("editimage") && !key.contains("newlabel") && !key.equals("buttonap")) {
            if (key.contains("edit")) {
                // The text after "edit" is the row id. For example, key "edit1024" splits into ""
                // and "1024", so baseid becomes 1024; a key with nothing after "edit" leaves
                // baseid null and the form opens empty.
                String[] editString = key.split("edit");
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                formShowParameter.setCustomParam("baseid", editString.length > 1 ? Long.valueOf(editString[1]) : null);
                this.showWindow();
            } else if (key.contains("delete")) {
                this.delete(key);
            }
        } else {
            // A new record opens empty; the edit image opens the record its view put in baseid.
            if (!key.contains("editimage")) {
                this.getView().getFormShowParameter().setCustomParam("baseid", null);
            }
            this.showWindow();
        }

    }

    /**
     * 对现有的数据进行删除，只存在一条数据时，弹出删除提示窗口
     * @param key
     */
    private void delete(String key) {
        // A key with no row id after "delete" names no row to delete.
        if (key.split("delete").length < 2) {
            return;
        }
        IFormView outSideView = this.getView().getParentView();
        DynamicObject dynamicObject = InfoCollectionUtils.getAnchorRelateByNumber(this.getView().getEntityId(), outSideView.getEntityId(), outSideView);
        // 查询到对应的条数
        DynamicObject[] dynamicObjects = AnchorRelatePageServiceHelper.selectMultiData(dynamicObject.getString("basepage"), this.getId());
        // With exactly one row left, the delete goes through the heo_deletewindows dialog; with
        // any other count it happens at once. For example, key "delete77" with three rows removes
        // row 77 directly.
        if (dynamicObjects.length == 1) {
            // 显示一个删除加载页面
            this.showDeleteWindows(dynamicObject, key);
        } else {
            deleteData(dynamicObject,key);
        }
    }

    /**
     * 只有一条数据时，显示删除提示窗口。
     * @param dynamicObject
     * @param key
     */
    private void showDeleteWindows(DynamicObject dynamicObject, String key) {
        String[] editString = key.split("delete");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("heo_deletewindows");
        formShowParameter.setCustomParam("pageid", dynamicObject.getString("basepage"));
        // The dialog receives the base page and the row id after "delete"; its callback carries
        // this view's entity id, so closedCallBack handles its result.
        formShowParameter.setCustomParam("editstring", editString[1]);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, this.getView().getEntityId()));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 删除选中的数据
     * @param dynamicObject
     * @param key
     */
    private void deleteData(DynamicObject dynamicObject, String key) {
        // Counted again here; when at most one row is found, the parent's required-input marker is
        // set to true before the row is removed.
        DynamicObject[] dynamicObjects = AnchorRelatePageServiceHelper.selectMultiData(dynamicObject.getString("basepage"), this.getId());
        // 数据不多于一条时，修改必填项标识
        if(dynamicObjects.length <= 1){
            InfoCollectionUtils.modifyInputImageFlex(true,this.getView().getParentView(),this.getView(),isHaddenInput);
        }
        //获取到删除数据的编号
        String[] editString = key.split("delete");
        // The row id after "delete" is parsed as a Long, and this view is refreshed afterwards so
        // the removed row disappears.
        AnchorRelatePageServiceHelper.deleteMultiData(this.getView(), dynamicObject.getString("basepage"), dynamicObject.getString("pagenumber"), Long.valueOf(editString[1]), getPageCache());
        this.getView().updateView();
        // When this page's cache holds a "refresh" entry, the parent view is refreshed too and an
        // action is sent to it so its client receives the update.
        if (getPageCache().get("refresh") != null) {
            this.getView().getParentView().updateView();
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }
    /**
     * Opens the anchor's edit page as a modal form. It loads an existing row when baseid is set,
     * or a new record otherwise. It passes the onboarding id as "id" and tags the close callback
     * with this view's entity id. Right after showing the form, the current required-input map is
     * stored as the snapshot and the marker is set to true.
     */
    private void showWindow() {
        IFormView outSideView = this.getView().getParentView();
        DynamicObject dynamicObject = InfoCollectionUtils.getAnchorRelateByNumber(this.getView().getEntityId(), outSideView.getEntityId(), outSideView);
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(dynamicObject.getString(KEY_EDITPAGE));
        if (this.getView().getFormShowParameter().getCustomParam("baseid") != null) {
            Long personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("baseid"));
            showParameter.setPkId(personId);
        }
        showParameter.setCustomParam("id", this.getId());
        showParameter.setCloseCallBack(new CloseCallBack(this, this.getView().getEntityId()));
        this.getView().showForm(showParameter);
        // 打开的时候，保存前一次的状态
        this.oldIsHaddenInput = this.isHaddenInput;
        // 不输入的状态做相应的改变
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Written under the parent page id, so the close operation can later restore this page's
        // marker from the snapshot.
        PageCache pageCache = new PageCache(formShowParameter.getParentPageId());
        pageCache.put("oldIsHaddenInput", SerializationUtils.toJsonString(this.oldIsHaddenInput));
        InfoCollectionUtils.modifyInputImageFlex(true, this.getView().getParentView(), this.getView(), this.isHaddenInput);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("checkbox".equals(e.getProperty().getName())) {
            // Ticking means the page needs no input: the add label and content area are hidden and
            // false is passed for the parent marker; clearing the box reverses both.
            boolean ischeckbox = (Boolean) this.getView().getModel().getValue("checkbox");
            this.getView().setVisible(!ischeckbox, IS_HIDDEN_LABEL_ARRAY);
            // 必填项做相应的修改
            InfoCollectionUtils.modifyInputImageFlex(!ischeckbox, this.getView().getParentView(), this.getView(), this.isHaddenInput);
            // The choice is stored per onboarding id and edit page on every change.
            this.updateOrSaveOtherInfo(ischeckbox);
        }

    }

    /**
     * 信息的新增和更新
     * @param ischeckbox
     */
    private void updateOrSaveOtherInfo(boolean ischeckbox) {
        // heo_otherinfo holds one checkstatus per onboarding id and edit page code: an existing
        // row is updated, otherwise one is inserted. For example, ticking for onboarding id 88 on
        // edit page P sets checkstatus 1 on that row, or saves pagecode P, onbrdid 88, checkstatus
        // 1.
        IFormView outSideView = this.getView().getParentView();
        DynamicObject anchorObject = InfoCollectionUtils.getAnchorRelateByNumber(this.getView().getEntityId(), outSideView.getEntityId(), outSideView);

        // 保存其它内容中的信息状态
        String editpage = anchorObject.getString(KEY_EDITPAGE);
        long onbrdId = this.getId();

        // 对应表上有这个信息则更新数据
        IHRBaseDao baseDao = HRBaseDaoFactory.getInstance(KEY_TABLE_HEO_OTHERINFO);
        QFilter[] filters = new QFilter[]{new QFilter(KEY_ONBRD_ID,"=",onbrdId),new QFilter(KEY_APGE_CODE ,"=" , editpage)};
        DynamicObject dynamicObject = baseDao.queryOne(KEY_HEO_OTHER_QUERY_FIELD,filters);
        if (dynamicObject != null) {
            dynamicObject.set(KEY_CHECK_STATUS,ischeckbox ? 1 : 0);
            baseDao.updateOne(dynamicObject);
        } else {
            // 对应表上没有这个信息则新增
            dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType(KEY_TABLE_HEO_OTHERINFO));
            dynamicObject.set(KEY_APGE_CODE,editpage);
            dynamicObject.set(KEY_ONBRD_ID,onbrdId);
            dynamicObject.set(KEY_CHECK_STATUS,ischeckbox ? 1 : 0);
            baseDao.saveOne(dynamicObject);
        }


    }

    private Long getId() {
        // A missing "id" yields 0 rather than null, so callers can unbox the result to long.
        Long id = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
        return id == null ? 0L : id;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // The edit form and the delete dialog both tag their callbacks with this view's entity id,
        // so both refresh this view here.
        if (StringUtils.equals(actionId, this.getView().getEntityId())) {
            this.getView().updateView();
            // 删除窗口只用于删除最后一条数据，删除后修改必填项标识
            if (Boolean.TRUE.equals(e.getReturnData())) {
                InfoCollectionUtils.modifyInputImageFlex(true, this.getView().getParentView(), this.getView(), isHaddenInput);
            }
            if (this.getPageCache().get("refresh") != null) {
                this.getView().getParentView().updateView();
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 将单据中间的提示框去掉
        afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
        // 获取标识，判断操作
        if (afterDoOperationEventArgs.getOperateKey().equals("save")) {
            // 获取执行后的结果
            OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
            // On success the parent shows the notice and receives the form action, and this view
            // switches to view mode with false passed for the required marker. On failure the tips
            // are shown through the parent view.
            if (opResult.isSuccess()) {
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "InfoPopUpWindowInteractionPlugin_0", "hr-heo-formplugin"));
                this.getView().sendFormAction(this.getView().getParentView());
                // 使期间没有输入框
                this.getView().setStatus(OperationStatus.VIEW);
                // 修改必填项标识
                InfoCollectionUtils.modifyInputImageFlex(false , this.getView().getParentView(), this.getView(), this.isHaddenInput);
            } else {
                InfoTipsUtils.showWindowsTips(opResult, this.getView().getParentView(), this.getView());
            }
        } else if ("close".equals(afterDoOperationEventArgs.getOperateKey())) {
            IFormView outSideView = this.getView().getParentView();
            DynamicObject dynamicObject = InfoCollectionUtils.getAnchorRelateByNumber(this.getView().getEntityId(), outSideView.getEntityId(), outSideView);
            Integer pageSeq = dynamicObject.getInt("pageseq");
            // Restores this page's marker from the snapshot key "inputimage" plus pageseq, applied
            // one level up, with the parent acting as the view and the grandparent as its parent.
            // For example, pageseq 2 reads "inputimage2".
            InfoCollectionUtils.modifyInputImageFlex(this.oldIsHaddenInput.get("inputimage" + pageSeq), this.getView().getParentView().getParentView(), this.getView().getParentView(), this.isHaddenInput);
        }

    }
}

/*
 * Builds a form that embeds one sub-form per top-level template page (pages whose parentid equals
 * the fixed id string used throughout), with a left content panel, a right anchor sidebar and
 * per-node edit, save and cancel buttons. Page definitions come from the "pageCache" list in the
 * page cache. showPage also stores a viewpage-to-page-id entry there, which getSubFormView reads
 * when toolbar buttons run. loadCustomControlMetas supplies the left panel items and
 * beforeBindData embeds the sub-forms in view status, so button clicks can find them.
 * afterBindData and sidebar label clicks rebuild the right sidebar metadata.
 */
package kd.hr.heo.formplugin.web.infocollection.collect;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.view.colltemplate.RightAnchorView;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoTipsUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplatePreviewUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplateUtils;

public class RightAnchorPlugin extends AbstractFormPlugin {
    /**
     * Flags read from the page cache in initialize, which replaces this empty map; they are passed
     * to every sidebar rebuild.
     */
    private Map<String, Boolean> isHaddenInput = new HashMap<>();
    private RightAnchorView rightAnchorView = new RightAnchorView();

    /**
     * Operation key invoked on the embedded sub-form when its save button is clicked.
     */
    private static final String KEY_BTN_SAVE = "do_save";


    @Override
    public void initialize() {
        super.initialize();
        IPageCache pageCache = InfoCollectionUtils.getPageCache(this.getView());
        this.isHaddenInput = InfoCollectionUtils.getMustInputCache(pageCache, "isHaddenInput");

    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        registerToolBarListener();
    }

    /**
     * Registers item-click listeners only for pages whose viewpage equals editpage, matching the
     * set that initToolBar configures; nodes without a node id are skipped.
     */
    private void registerToolBarListener() {
        IPageCache pageCache = InfoCollectionUtils.getPageCache(this.getView());
        List<Map<String,String >> pageList = TemplateUtils.getDatatFromCache(pageCache,"pageCache");
        pageList = pageList.stream()
                .filter(Objects::nonNull)
                .filter(page -> HRStringUtils.equals(page.get("viewpage"), page.get("editpage")))
                .collect(Collectors.toList());
        for (Map<String, String> map : pageList) {
            String nodeId = map.get("nodeid");
            if (HRStringUtils.isEmpty(nodeId)) {
                continue;
            }
            // The toolbar key is joined from "toolAp", an underscore and the node id.
            String tool = InfoCollectionUtils.strAppend("toolAp", "_", nodeId);
            addItemClickListeners(new String[]{tool});
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // The parent page id and template id are read from the show parameter before super is
        // called.
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        String parenPageId = showParameter.getPageId();
        Long tempLateId = InfoCollectionUtils.getTempLateId(showParameter);
        super.loadCustomControlMetas(e);
        Map<String, List<Map<String, String>>> map = TemplatePreviewUtils.initCollectInfo(null,tempLateId, parenPageId);
        List<Map<String, String>> pageList = map.get("pageCache");
        // The left panel is built from the whole page list; this method does no parentid filtering
        // of its own.
        FlexPanelAp flexPanel = this.rightAnchorView.createLeftFlex(pageList, "8609760E-EF83-4775-A9FF");
        // Only the generated panel's items are added, under the id "leftflex", so they become
        // children of the existing leftflex container.
        Map<String, Object> leftMap = new HashMap(2);
        leftMap.put("id", "leftflex");
        leftMap.put("items", flexPanel.createControl().get("items"));
        e.getItems().add(leftMap);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The sidebar is rebuilt with an empty selected key, so no anchor label starts out
        // selected.
        IPageCache pageCache = InfoCollectionUtils.getPageCache(this.getView());
        List<Map<String, String>> pageList = TemplateUtils.getDatatFromCache(pageCache, "pageCache");
        pageList = pageList.stream().filter(Objects::nonNull)
                .filter(page -> "8609760E-EF83-4775-A9FF".equals(page.get("parentid"))).collect(Collectors.toList());
        FlexPanelAp sidebarFlex = this.rightAnchorView.createSidebarFlex(pageList, "", this.isHaddenInput);
        this.getView().updateControlMetadata("rightflex", sidebarFlex.createControl());
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // The labels and buttons created per node are not in the form metadata, so plain Label
        // controls are supplied here to route events back to this plugin. Keys are matched by
        // substring, and "rightlabel" is checked first. Any key containing "tool", such as the
        // toolAp_ keys, takes the item-click branch.
        String key = e.getKey();
        if (key.contains("rightlabel")) {
            Label container = new Label();
            container.setKey(e.getKey());
            // Clicks on sidebar labels arrive in click().
            container.addClickListener(this);
            e.setControl(container);
        } else if (key.contains("btnedit") || key.contains("btncancel") || key.contains("btnsave")|| key.contains("tool")) {
            Label container = new Label();
            container.setKey(e.getKey());
            // Button and toolbar clicks arrive in itemClick(), then changeStatus().
            container.addItemClickListener(this);
            e.setControl(container);
        }

    }
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        List<Map<String, String>> pageList = TemplateUtils.getDatatFromCache(getPageCache(), "pageCache");
        TemplateUtils.getDatatFromCache(getPageCache(), "fieldCache");
        pageList = pageList.stream().filter(Objects::nonNull).filter(page -> "8609760E-EF83-4775-A9FF".equals(page.get("parentid"))).collect(Collectors.toList());
        for (Map<String, String> map : pageList) {
            // Each sub-form opens in view status; editing is switched on later per node through
            // the edit button.
            showPage(map, OperationStatus.VIEW);
        }
        // The two arrays are built from the same filtered list in the same order, so index i of
        // each refers to the same node. For node id "n1" they hold "leftcontentflexn1" and
        // "rightanchorleftflexn1".
        String[] flexList = pageList.stream().map(page -> "leftcontentflex" + (String) page.get("nodeid")).toArray(size -> new String[size]);
        String[] flexAnchor = pageList.stream().map(page -> "rightanchorleftflex" + (String) page.get("nodeid")).toArray(size -> new String[size]);
        this.staticAnchor(flexList, flexAnchor);
        this.initToolBar(pageList);
    }

    /**
     * Starts every editable node with only the edit button visible.
     */
    private void initToolBar(List<Map<String, String>> pageList) {
        pageList = pageList.stream()
                .filter(Objects::nonNull)
                .filter(page -> HRStringUtils.equals(page.get("viewpage"), page.get("editpage")))
                .collect(Collectors.toList());
        for (Map<String, String> map : pageList) {
            String nodeId = map.get("nodeid");
            if (HRStringUtils.isEmpty(nodeId)) {
                continue;
            }
            String cancel = InfoCollectionUtils.strAppend("btncancel", "_", nodeId);
            String save = InfoCollectionUtils.strAppend("btnsave", "_", nodeId);
            this.getView().setVisible(false, new String[]{cancel, save});
            // For the attachment page the edit button is hidden too, so no edit, save or cancel
            // toggle is offered for that node.
            if ("heo_templattach_view".equals(map.get("editpage"))) {
                this.getView().setVisible(false, new String[]{InfoCollectionUtils.strAppend("btnedit", "_", nodeId)});
            }
        }

    }

    private void showPage(Map<String, String> map, OperationStatus status) {
        String nodeId = (String) map.get("nodeid");
        String viewPage = (String) map.get("viewpage");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The sub-form is placed inside the content flex that matches this node's key from
        // beforeBindData.
        showParameter.getOpenStyle().setTargetKey("leftcontentflex" + nodeId);
        showParameter.setFormId(viewPage);
        showParameter.setStatus(status);
        showParameter.setCustomParam("id", this.getView().getFormShowParameter().getCustomParam("id"));
        showParameter.setCustomParam("parentPageId", this.getView().getFormShowParameter().getPageId());
        // Keyed by form id, so the latest show of a given form replaces the entry. Cancel relies
        // on this to point getSubFormView at the fresh instance.
        this.getPageCache().put(viewPage, showParameter.getPageId());
        setIsPreview(showParameter);
        showParameter.setSendToClient(false);
        this.getView().showForm(showParameter);
    }


    /**
     * Passes the isPreview flag to the sub-form only when this form received one.
     */
    private void setIsPreview(FormShowParameter showParameter) {
        Object object = this.getView().getFormShowParameter().getCustomParam("isPreview");
        if (object != null) {
            showParameter.setCustomParam("isPreview", object);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Rebuilds the sidebar with the clicked label key as the selection, using the same
        // top-level filter as afterBindData.
        if (key.contains("rightlabel")) {
            List<Map<String, String>> pageList = TemplateUtils.getDatatFromCache(getPageCache(), "pageCache");
            pageList = pageList.stream().filter(Objects::nonNull).filter(page -> "8609760E-EF83-4775-A9FF".equals(page.get("parentid"))).collect(Collectors.toList());
            FlexPanelAp flexPanel = this.rightAnchorView.createSidebarFlex(pageList, key, this.isHaddenInput);
            this.getView().updateControlMetadata("rightflex", flexPanel.createControl());
        }

    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        changeStatus(key);
    }

    private void changeStatus(String key) {
        // Keys that are empty or have no underscore carry no node id, so nothing happens.
        if (HRStringUtils.isEmpty(key)) {
            return;
        }
        if (!key.contains("_")) {
            return;
        }
        // For "btnsave_n1", btn is "btnsave" and nodeId is "n1"; only the first two
        // underscore-separated segments are used.
        String[] tmp = key.split("_");
        String btn = tmp[0];
        String nodeId = tmp[1];
        Map<String, String> map = getPageMap(nodeId);
        // An empty map means no page has that node id, so no buttons are touched.
        if (map.isEmpty()) {
            return;
        }

        String edit = InfoCollectionUtils.strAppend("btnedit", "_", nodeId);
        String cancel = InfoCollectionUtils.strAppend("btncancel", "_", nodeId);
        String save = InfoCollectionUtils.strAppend("btnsave", "_", nodeId);
        if ("btnedit".equals(btn)) {
            edit(map,edit,save,cancel);
        } else if ("btncancel".equals(btn)) {
            cancel(map,edit,save,cancel);
        } else if ("btnsave".equals(btn)) {
            // The sub-form is looked up only for save; edit does its own lookup and cancel
            // re-shows the page.
            IFormView subView = getSubFormView(map);
            save(map,edit,save,cancel,subView);
        }
    }

    private void save(Map<String, String> pageMap, String editKey, String saveKey, String cancelKey, IFormView subView) {
        // Does nothing when the sub-form cannot be found or when this form is a preview page.
        if (subView==null||TemplatePreviewUtils.isPreviewPage(this.getView().getFormShowParameter())) {
            return;
        }
        IPageCache pageCache = InfoCollectionUtils.getPageCache(this.getView());
        OperationResult operationResult = subView.invokeOperation(KEY_BTN_SAVE);
        if (operationResult.isSuccess()) {
            // On success, the input image flex is updated with false, the sub-form returns to view
            // status, the buttons are toggled back, and sendFormAction pushes the sub-form's
            // changed state to the client.
            InfoCollectionUtils.modifyInputImageFlex(false,getView(),pageMap,pageCache);
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功","InfoCollMultiEdit_0", "hr-heo-formplugin", new Object[0]));
            subView.setStatus(OperationStatus.VIEW);
            this.getView().setVisible(Boolean.TRUE, new String[]{editKey});
            this.getView().setVisible(Boolean.FALSE, new String[]{saveKey, cancelKey});
            this.getView().sendFormAction(subView);
        }else {

            // A validation error with a message is shown as a notification; only results without
            // one fall through to the generic tips window.
            if(this.showCustomsCheckMessage(operationResult)){
                return;
            }
            InfoTipsUtils.showWindowsTips(operationResult, getView(), null);
        }
    }

    /**
     * Instead of reverting the current sub-form, it shows a new view-status instance in the same
     * container, which also replaces the cached page id.
     */
    private void cancel(Map<String, String> pageMap, String editKey, String saveKey, String cancelKey) {
        this.getView().setVisible(Boolean.TRUE, new String[]{editKey});
        this.getView().setVisible(Boolean.FALSE, new String[]{saveKey, cancelKey});
        this.showPage(pageMap, OperationStatus.VIEW);
    }

    /**
     * The buttons switch even when no sub-form is found. The status change is sent to the client
     * only for an existing sub-form.
     */
    private void edit(Map<String, String> pageMap, String editKey, String saveKey, String cancelKey) {
        this.getView().setVisible(Boolean.FALSE, new String[]{editKey});
        this.getView().setVisible(Boolean.TRUE, new String[]{saveKey, cancelKey});
        IFormView view = this.getSubFormView(pageMap);
        if (view != null) {
            view.setStatus(OperationStatus.EDIT);
            this.getView().sendFormAction(view);
        }
    }

    /**
     * Returns null for a page without a viewpage. Otherwise it resolves the page id stored by
     * showPage; getView then looks it up under this form.
     */
    private IFormView getSubFormView(Map<String, String> pageMap) {
        String viewPage = pageMap.get("viewpage");
        if (HRStringUtils.isEmpty(viewPage)) {
            return null;
        } else {
            IPageCache pageCache = InfoCollectionUtils.getPageCache(this.getView());
            String pageId = pageCache.get(viewPage);
            return this.getView().getView(pageId);
        }
    }

    /**
     * Searches the full page list, not just top-level pages, and returns an empty map rather than
     * null when no node id matches.
     */
    private Map<String, String> getPageMap(String nodeId) {
        IPageCache pageCache = InfoCollectionUtils.getPageCache(this.getView());
        List<Map<String, String>> pageList = TemplateUtils.getDatatFromCache(pageCache, "pageCache");
        return pageList.stream().filter(Objects::nonNull).filter((page) -> {
            return HRStringUtils.equals((String) page.get("nodeid"), nodeId);
        }).findAny().orElseGet(HashMap::new);
    }
    /**
     * Hands the content and anchor key arrays plus this form's id and page id to the custom
     * control, which pairs each content flex with its anchor.
     */
    private void staticAnchor(String[] flexList, String[] flexAnchor) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        CustomControl customControl = (CustomControl)this.getView().getControl("customcontrolap");
        Map<String, Object> data = new HashMap();
        data.put("flexList", flexList);
        data.put("anchorListPage", formShowParameter.getFormId());
        data.put("flexAnchor", flexAnchor);
        data.put("parentFlex", "leftflexpanel");
        data.put("parentPageId", formShowParameter.getPageId());
        data.put("parentPage", formShowParameter.getFormId());
        customControl.setData(data);
    }
    /**
     * Returns true only when a validation error has a non-empty message; that first message is
     * shown and the rest are ignored. A null result, no errors or only blank messages return
     * false.
     */
    private boolean showCustomsCheckMessage(OperationResult opResult) {
        if (opResult == null) {
            return false;
        } else {
            List<ValidateResult> validateResults = opResult.getValidateResult().getValidateErrors();
            if (validateResults != null && !validateResults.isEmpty()) {
                Object dto;
                Iterator iterator = validateResults.iterator();

                String msg;
                do {
                    if (!iterator.hasNext()) {
                        return false;
                    }

                    dto = (ValidateResult)iterator.next();
                    msg = ((ValidateResult) dto).getMessage();
                } while(!HRStringUtils.isNotEmpty(msg));

                this.getView().showErrorNotification(msg);
                return true;
            } else {
                return false;
            }
        }
    }



}

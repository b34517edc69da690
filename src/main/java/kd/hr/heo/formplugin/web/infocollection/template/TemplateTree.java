/*
 * Edits an information-collection template as a group tree whose nodes are the rows of
 * entryentity, each holding nodeid, parentid, nodename, ismustinput and anchorpage. Every refresh
 * rebuilds the TreeView from those rows, with counts from the TemplateTable worker folded into
 * each node's text. A tree click stores the focused node, its parent, the set of clicked nodes and
 * the group's anchor page in the page cache, then swaps the right-hand grid between the root's
 * field list and the selected group's subentryentity. Label clicks open modal pages or hand field
 * work to the shared worker, and close or confirm callbacks write the returned data into the rows
 * before the tree is rebuilt. The template and list must-input check boxes are recomputed from the
 * rows, and the model's data-changed flag is put back so these derived writes do not make an
 * unchanged form look edited.
 */
package kd.hr.heo.formplugin.web.infocollection.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;
import kd.hr.heo.business.infocollection.dataservice.TemplateServiceHelper;
import kd.hr.heo.formplugin.web.infocollection.constant.TemplateConstant;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplateUtils;

/**
 * Registered as both the click listener and the drag listener of the tree. The class has no
 * instance fields besides constants, so all state carried between events lives in the page cache
 * under keys such as currentNode, parentid, selectnodes, anchorpage, currenNodeFields,
 * allOptionalNode, allOptionalField and subGroupNameCache.
 */
public class TemplateTree extends HRDynamicListBasePlugin implements TreeNodeClickListener, TreeNodeDragListener {

    /**
     * Control key of the group tree; getTreeView deletes all of this control's nodes before each
     * rebuild.
     */
    private static final String KEY_TREE = "treeviewap";
    /**
     * Entry entity whose rows are the tree nodes, one row per group, keyed by nodeid and linked to
     * the parent group through parentid.
     */
    private static final String KEY_ENTRY_ENTITY = "entryentity";
    /**
     * Entry entity listing the fields of the selected non-root group; refreshBillList shows it
     * instead of showenttity whenever a non-root node is selected.
     */
    private static final String KEY_SUB_ENTRY_ENTITY = "subentryentity";
    /**
     * 根节点下面的字段列表
     */
    private static final String KEY_SHOW_ENTTITY = "showenttity";
    /**
     * Operation key handled in afterDoOperation, which saves first and then opens the template
     * view form in a new window.
     */
    private static final String TEMPLATE_PREVIEW = "preview";
    private static final String TOOL_BAR_MODIFY = "bar_modify";
    /**
     * 树型图增加必录字段
     */
    private static final String TREE_MUST_INPUT = "chktreeinput";

    /**
     * Labels registered in registerListener; each value is one case in click, and every click,
     * whatever its key, ends with a tree rebuild.
     */
    private static final String[] CLICK_KEY = new String[]{"lbladdgroup", "lbleditgroup", "lbldelete", "lbladdfield", "lbldeletefield",
            "lblmoveup", "lblmovedown", "lblstick", "lbllower", "lblpreview"};

    /**
     * Form ids of the modal pages; the same strings are used as close-callback action ids, so
     * closedCallBack can switch on the id it gets back.
     */
    private static final String PAGE_GROUP_EDIT = "heo_templategroup_edit";
    private static final String PAGE_GROUP_ADD = "heo_templdategroup_add";
    private static final String PAGE_GROUP_CHILD_ADD = "heo_templatechild_add";
    private static final String PAGE_FIELD_ADD = "heo_templatefield_add";

    /**
     * Callback ids that let confirmCallBack tell a group deletion from a field deletion.
     */
    private static final String KEY_DELETE_CALLBACK = "deleteCallBack";
    private static final String KEY_DELETE_FIELD_CALLBACK = "deleteFieldCallBack";


    /**
     * Shared worker for grid-level steps such as row moves, field add and delete, node counts and
     * preview; each call passes this plugin's view to it.
     */
    private static final TemplateTable tableWorker = TemplateTable.getInstance();


    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        refreshTree();
        refreshBillList("8609760E-EF83-4775-A9FF");
        this.getPageCache().put("currentNode", "8609760E-EF83-4775-A9FF");
        this.getModel().setDataChanged(false);
        setBarToolsVisable();
        setRootNodeBar();
    }

    /**
     * Status A shows both editing panels; they are enabled only outside view mode, and bar_modify
     * shows only when status is A and the page is in view mode. For example, status A opened in
     * VIEW gives visible but disabled panels plus the modify button, while status A in edit mode
     * gives enabled panels and no modify button.
     */
    private void setBarToolsVisable() {
        boolean flag = "A".equals(this.getModel().getValue("status"));
        boolean editAble = !this.getView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW);
        this.getView().setVisible(flag, new String[]{"flexpanelap1", "flexpanelap2"});
        this.getView().setEnable(editAble, new String[]{"flexpanelap1", "flexpanelap2"});
        this.getView().setVisible(flag && !editAble, new String[]{"bar_modify"});
    }

    /**
     * flexpanelap2 stays enabled only when the page is editable and the cached currentNode is not
     * the root id; it can therefore only disable what setBarToolsVisable enabled.
     */
    private void setRootNodeBar() {
        boolean editAble = !this.getView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW);
        boolean isRootNode = "8609760E-EF83-4775-A9FF".equals(this.getPageCache().get("currentNode"));
        this.getView().setEnable(editAble && !isRootNode, new String[]{"flexpanelap2"});
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl(KEY_TREE);
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeDragListener(this);
        this.addClickListeners(CLICK_KEY);
    }

    @Override
    public void treeNodeClick(final TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        String parentId = (String) evt.getParentNodeId();
        this.getPageCache().put("currentNode", nodeId);
        this.getPageCache().put("parentid", parentId);

        // getAllClickNode returns the set already in the cache, so the set grows with each click;
        // nothing in this class removes ids from it.
        Set<String> selectnodes = TemplateUtils.getAllClickNode(this.getPageCache());
        selectnodes.add(nodeId);
        this.getPageCache().put("selectnodes", SerializationUtils.toJsonString(selectnodes));
        this.getPageCache().put("anchorpage", getCurrentAnchorpage(evt));

        refreshBillList(nodeId);
        // The field list is cached from the event's parent id, not the cached one, so it always
        // matches the node just clicked.
        this.cacheCurrentNodeField(parentId, nodeId);
        this.setListMustInputStatus();
        this.setRootNodeBar();
    }

    public void click(final EventObject evt) {
        // Dispatches label clicks. Moves on subentryentity pass true for up and false for down,
        // while top and rear moves have their own worker calls. The tree is rebuilt after every
        // key, unknown ones included, so node texts follow the rows.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "lbladdgroup":
                this.addGroup();
                break;
            case "lbleditgroup":
                this.editGroupName();
                break;
            case "lbldelete":
                this.configmDeleteGroup();
                break;
            case "lbladdfield":
                this.addField();
                break;
            case "lbldeletefield":
                this.configDeleteField();
                break;
            case "lblmoveup":
                tableWorker.moveUpDown("subentryentity", this.getView(), true);
                break;
            case "lblmovedown":
                tableWorker.moveUpDown("subentryentity", this.getView(), false);
                break;
            case "lblstick":
                tableWorker.moveTop("subentryentity", this.getView());
                break;
            case "lbllower":
                tableWorker.moveRear("subentryentity", this.getView());
                break;
            case "lblpreview":
                tableWorker.previewLogin(this.getView());
                break;
            default:
                break;
        }
        this.refreshTree();
    }

    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        // The action id equals the form id given to CloseCallBack. After any modal closes, even
        // with no or invalid return data, both the tree and the current node's grid are rebuilt
        // from the cached currentNode.
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        switch (key) {
            case PAGE_GROUP_EDIT:
                this.editGroupNameAfterClose(closedCallBackEvent.getReturnData());
                // Editing a group can change its must-input flag, so the template check box is
                // recomputed from all group rows.
                this.setTreeMustInputKeyStatus();
                break;
            case PAGE_GROUP_CHILD_ADD:
                this.editChildGroupAfterClose(closedCallBackEvent.getReturnData());
                break;
            case PAGE_GROUP_ADD:
                // 添加分组后，返回数据为列表
                this.addGroupAfterClose(closedCallBackEvent.getReturnData());
                this.setTreeMustInputKeyStatus();
                this.setListMustInputStatus();
                break;
            case PAGE_FIELD_ADD:
                // 添加字段后，返回数据为列表
                this.addSubEntryAfterClose(closedCallBackEvent.getReturnData());
                // New fields change the current group's field list, so the cached list is rebuilt
                // from the parent and node ids stored by the last tree click.
                this.cacheCurrentNodeField(this.getPageCache().get("parentid"), this.getPageCache().get("currentNode"));
                this.setListMustInputStatus();
                break;
            default:
                break;
        }

        this.refreshTree();
        this.refreshBillList(this.getPageCache().get("currentNode"));
    }

    public void propertyChanged(final PropertyChangedArgs e) {
        // The template-level box pushes its value to every group row allowed to change; the
        // field-level box is handed to the worker together with the field grid.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (TREE_MUST_INPUT.equals(key)) {
            this.changeTreeMustInput();
        } else if ("chkfieldinput".equals(key)) {
            tableWorker.changeFieldInputProperty(key, this.getView(), "subentryentity");
        }
    }

    public void treeNodeDragged(final TreeNodeDragEvent treeNodeDragEvent) {
        // A tree is rebuilt from the current rows to resolve both ids, and the drag is dropped
        // silently if either id is not in it. A move happens only when the target shares the
        // dragged node's parent, so a group never changes level by dragging: dragging one
        // first-level group onto another moves its row to that sibling's position.
        List<Map<String, String>> list = TemplateUtils.getEntryList(this.getModel().getEntryEntity(KEY_ENTRY_ENTITY), TemplateConstant.ENTRY_MAP);
        TreeNode rootNode = getTreeNode(list);
        String nodeId = (String) treeNodeDragEvent.getNodeId();
        String toParentId = (String) treeNodeDragEvent.getToParentId();
        TreeNode currenNode = rootNode.getTreeNode(nodeId, 3);
        TreeNode toNode = rootNode.getTreeNode(toParentId, 3);
        if (currenNode == null || toNode == null) {
            return;
        }

        // 拖入当前父节点，则什么都不操作
        if (HRStringUtils.equals(currenNode.getParentid(), toNode.getId())) {
            return;
        }

        // 非同级节点
        if (!HRStringUtils.equals(currenNode.getParentid(), toNode.getParentid())) {
            String msg = ResManager.loadKDString("非同级节点，无法拖拽", "templateTree_4", "hr-heo-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            return;
        }

        // Here toParentId is a sibling of the dragged node, and dragEntry moves the dragged row to
        // that sibling's row index.
        this.dragEntry(nodeId, toParentId);
        this.refreshTree();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // preview saves and opens the view form. A successful save switches the page to view mode
        // and reapplies the bar rules. modify hides save-and-new, reapplies both bar rules in
        // order and redraws the field grid so it picks up the new enable state.
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if (TEMPLATE_PREVIEW.equals(key)) {
            this.preview();

        } else if ("save".equals(key) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().setStatus(OperationStatus.VIEW);
            this.setBarToolsVisable();
        } else if ("modify".equals(key)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_saveandnew"});
            this.setBarToolsVisable();
            this.setRootNodeBar();
            this.getView().updateView(KEY_SUB_ENTRY_ENTITY);
        }
    }

    private void preview() {
        // Save runs before id is read, and that id is passed to the view form as templateId.
        this.getView().invokeOperation("save");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        showParameter.setFormId("heo_colltemplate_view");
        showParameter.setCustomParam("templateId", this.getModel().getValue("id"));
        this.getView().showForm(showParameter);
    }

    /**
     * Moves the dragged row one step at a time until it sits at the target's index, redrawing
     * after each step. From index 1 to index 4, between is -3, so rows at 1, 2 and 3 are moved
     * down in turn, carrying the row to 4; from 4 to 1, rows at 4, 3 and 2 are moved up. When both
     * indexes are equal no move happens.
     */
    private void dragEntry(String nodeId, String toNodeId) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        DynamicObject dynamicObject = collection.stream().filter(Objects::nonNull).filter(item ->
                HRStringUtils.equals(nodeId, item.getString("nodeid"))).findAny().orElse(null);
        if (dynamicObject == null) {
            return;
        }
        int indexFrom = TemplateUtils.getEntryIndex(collection, nodeId, "nodeid");
        int indexTo = TemplateUtils.getEntryIndex(collection, toNodeId, "nodeid");
        int between = indexFrom - indexTo;

        if (between < 0) {
            for (int i = 0; i < -between; i++) {
                this.getModel().moveEntryRowDown(KEY_ENTRY_ENTITY, indexFrom + i);
                this.getView().updateView(KEY_ENTRY_ENTITY);
            }
        } else {
            for (int i = 0; i < between; i++) {
                this.getModel().moveEntryRowUp(KEY_ENTRY_ENTITY, indexFrom - i);
                this.getView().updateView(KEY_ENTRY_ENTITY);
            }
        }
    }


    /**
     * Opens the group edit modal for the focused node with its current name, must-input flag and
     * whether it is first-level, meaning its row's parentid is the root id. No focus returns
     * silently and the root gets a tip. If the node has no row, name defaults to empty and
     * must-input to false.
     */
    private void editGroupName() {
        TreeView tree = this.getControl(KEY_TREE);
        String nodeId = tree.getTreeState().getFocusNodeId();
        if (HRStringUtils.isEmpty(nodeId)) {
            return;
        }
        Map<String, Object> map = new HashMap<>(2);
        if ("8609760E-EF83-4775-A9FF".equals(nodeId)) {
            String msg = ResManager.loadKDString("根节点无法修改，请修改其它节点信息", "templateTree_1", "hr-heo-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            return;
        }
        List<Map<String, String>> list = TemplateUtils.getEntryList(this.getModel().getEntryEntity(KEY_ENTRY_ENTITY), TemplateConstant.ENTRY_MAP);

        String isMustInput = list.stream().filter(item -> item != null && HRObjectUtils.equals(nodeId, item.get("id"))).map(item -> item.get("ismustinput")).findAny().orElse("false");
        String name = list.stream().filter(item -> item != null && HRObjectUtils.equals(nodeId, item.get("id"))).map(item -> item.get("name")).findAny().orElse("");
        boolean isPrimaryNode = list.stream().filter(item -> item != null && HRObjectUtils.equals(nodeId, item.get("id"))).anyMatch(item -> "8609760E-EF83-4775-A9FF".equals(item.get("parentid")));

        map.put("ismustinput", isMustInput);
        map.put("name", name);
        map.put("id", nodeId);
        // The key isPrimaryCode carries the first-level flag to the edit page.
        map.put("isPrimaryCode", isPrimaryNode);
        FormShowParameter showParameter = this.getShowFormShowParameter(PAGE_GROUP_EDIT, map);
        showParameter.setCloseCallBack(new CloseCallBack(this, PAGE_GROUP_EDIT));
        this.getView().showForm(showParameter);

    }

    /**
     * Focus on the root or on a first-level group shows a confirmation first, and the deletion
     * then runs from confirmCallBack; a deeper group is deleted at once without a prompt.
     */
    private void configmDeleteGroup() {
        TreeView tree = this.getControl(KEY_TREE);
        Map<String, Object> map = tree.getTreeState().getFocusNode();
        Object parentId = map.get("parentid");
        Object id = map.get("id");
        if ("8609760E-EF83-4775-A9FF".equals(parentId) || "8609760E-EF83-4775-A9FF".equals(id)) {
            ConfirmCallBackListener confirm = new ConfirmCallBackListener(KEY_DELETE_CALLBACK, this);
            String msg = ResManager.loadKDString("该操作会将该信息组下的子分组，以及信息组下的所有字段一并删除，您还是选择继续吗?",
                    "templateTree_3", "hr-heo-formplugin", new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirm);
        } else {
            this.deleteGroup();
        }
    }

    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        // Acts only on Yes or OK; any other result, Cancel included, returns before anything is
        // deleted or refreshed.
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        boolean flag = MessageBoxResult.Yes.equals(result) || MessageBoxResult.OK.equals(result);
        if (!flag) {
            return;
        }
        if (KEY_DELETE_CALLBACK.equals(key)) {
            this.deleteGroup();
            this.setTreeMustInputKeyStatus();
            this.setListMustInputStatus();
        } else if (KEY_DELETE_FIELD_CALLBACK.equals(key)) {
            tableWorker.deleteField(this.getView(), "subentryentity", "entryentity");
            // The field cache is refreshed once the fields are deleted.
            this.cacheCurrentNodeField(this.getPageCache().get("parentid"), this.getPageCache().get("currentNode"));
            this.setListMustInputStatus();
        }
        this.refreshTree();
    }

    /**
     * Collects the ids that TemplateUtils.getAllNodeIds returns for the focused node, then lets
     * the worker delete their group rows and field rows. setNextFocusNode must run before
     * deleteEntry because it finds the neighbour in a tree built from the rows as they are before
     * deletion. With no focus node, nothing happens.
     */
    private void deleteGroup() {
        TreeView tree = this.getControl(KEY_TREE);
        Map<String, Object> map = tree.getTreeState().getFocusNode();
        if (map == null) {
            return;
        }
        Object id = map.get("id");
        List<String> nodeIds = TemplateUtils.getAllNodeIds(String.valueOf(id), this.getModel(), KEY_ENTRY_ENTITY, TemplateConstant.ENTRY_MAP);
        this.setNextFocusNode(id);
        tableWorker.deleteEntry(nodeIds, this.getView(), "entryentity", "subentryentity");

        // 如果为根节点，处理根的逻辑
        if ("8609760E-EF83-4775-A9FF".equals(id)) {
            this.getModel().deleteEntryData(KEY_SHOW_ENTTITY);
        }
        this.refreshTree();
    }

    /**
     * Asks getSelectNode for a neighbour of the deleted node, trying the previous sibling, then
     * the next, then the parent. If none is found, the cached currentNode keeps the deleted id,
     * and initTree then falls back to the root.
     */
    private void setNextFocusNode(Object currenId) {
        TreeNode treeNode = this.getTreeNodeForInit();
        TreeNode selectNode = this.getSelectNode(treeNode, String.valueOf(currenId), true);
        if (selectNode == null || HRStringUtils.isEmpty(selectNode.getId())) {
            return;
        }
        this.getPageCache().put("currentNode", selectNode.getId());

    }

    /**
     * Focus on the root opens the first-level group picker. Focus on any other node tries to add a
     * child group, and the names of that node's current children are cached afterwards whether or
     * not the child page was opened.
     */
    private void addGroup() {
        TreeView tree = this.getControl(KEY_TREE);
        Map<String, Object> map = tree.getTreeState().getFocusNode();
        if (map == null) {
            return;
        }
        String id = (String) map.get("id");
        if (HRStringUtils.isEmpty(id)) {
            return;
        }
        if ("8609760E-EF83-4775-A9FF".equals(id)) {
            this.addPrimaryNode();
        } else {
            this.addSubNode(id);
            this.cacheCurrentSubNodeName(id);
        }
    }

    /**
     * Fields belong to groups, so the root node is refused with a tip; otherwise the field picker
     * opens modally and its result is handled in closedCallBack.
     */
    private void addField() {
        if ("8609760E-EF83-4775-A9FF".equals(this.getPageCache().get("currentNode"))) {
            String msg = ResManager.loadKDString("请在子节点上添加数据", "templateTree_6", "hr-heo-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            return;
        }
        FormShowParameter showParameter = this.getShowFormShowParameter(PAGE_FIELD_ADD, null);
        showParameter.setCloseCallBack(new CloseCallBack(this, PAGE_FIELD_ADD));
        this.getView().showForm(showParameter);
    }

    private void configDeleteField() {
        // Nothing happens when no field row is selected; otherwise the rows are deleted only after
        // OK on the confirm box.
        EntryGrid entryGrid = this.getControl(KEY_SUB_ENTRY_ENTITY);
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            return;
        }
        ConfirmCallBackListener confirm = new ConfirmCallBackListener(KEY_DELETE_FIELD_CALLBACK, this);
        String msg = ResManager.loadKDString("是否删除该字段信息？", "templateTree_5", "hr-heo-formplugin", new Object[0]);
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirm);
    }

    /**
     * The picker returns a list of group maps, handled by addGroupAfterClose.
     */
    private void addPrimaryNode() {
        FormShowParameter showParameter = this.getShowFormShowParameter(PAGE_GROUP_ADD, null);
        showParameter.setCloseCallBack(new CloseCallBack(this, PAGE_GROUP_ADD));
        this.getView().showForm(showParameter);
    }

    /**
     * Only a first-level group can get children, detected by its row having the root id as
     * parentid. The map from the tree's focus state is then reused as the page parameter, with the
     * group's must-input flag added; that flag defaults to false when the row is missing.
     */
    private void addSubNode(String id) {
        List<Map<String, String>> list = TemplateUtils.getEntryList(this.getModel().getEntryEntity(KEY_ENTRY_ENTITY), TemplateConstant.ENTRY_MAP);
        boolean isSecondaryNode = list.stream().anyMatch(item -> {
            boolean flag = item != null && id.equals(item.get("id"));
            return flag && "8609760E-EF83-4775-A9FF".equals(item.get("parentid"));
        });

        // 二级以下节点不支持添加子分组
        if (!isSecondaryNode) {
            String text = ResManager.loadKDString("子信息组无法添加子信息组", "templateTree_2", "hr-heo-formplugin", new Object[0]);
            this.getView().showTipNotification(text);
            return;
        }

        String isMustInput = list.stream().filter(item -> item != null && HRObjectUtils.equals(id, item.get("id")))
                .map(item -> item.get("ismustinput")).findAny()
                .orElseGet(() -> "false");
        TreeView tree = this.getControl(KEY_TREE);
        Map<String, Object> map = tree.getTreeState().getFocusNode();
        map.put("ismustinput", isMustInput);

        FormShowParameter showParameter = this.getShowFormShowParameter(PAGE_GROUP_CHILD_ADD, map);
        showParameter.setCloseCallBack(new CloseCallBack(this, PAGE_GROUP_CHILD_ADD));
        this.getView().showForm(showParameter);
    }


    /**
     * Builds a modal show parameter for all four pages; each uses PAGE_GROUP_EDIT as the target
     * key, and params may be null, as for the group and field pickers.
     */
    private FormShowParameter getShowFormShowParameter(String pageKey, Map<String, Object> params) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setTargetKey(PAGE_GROUP_EDIT);
        formShowParameter.setFormId(pageKey);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("params", params);
        return formShowParameter;

    }

    /**
     * Called after nearly every change: builds a new node tree from the rows and redraws the tree
     * control with it.
     */
    public void refreshTree() {
        TreeNode treeNode = this.getTreeNodeForInit();
        this.initTree(treeNode);
    }

    /**
     * Flushes the model cache before reading the rows, and loads the optional-group cache on first
     * use. When there are no group rows, the bare root node from TemplateUtils is returned.
     */
    private TreeNode getTreeNodeForInit() {
        this.getModel().updateCache();
        List<Map<String, String>> rootNodeList = TemplateUtils.getEntryList(this.getModel().getEntryEntity(KEY_ENTRY_ENTITY), TemplateConstant.ENTRY_MAP);
        // 初始化所有可选分组
        this.initAllOptionalNode();
        if (rootNodeList.isEmpty()) {
            return TemplateUtils.getRootNode();
        }
        return this.getTreeNode(rootNodeList);
    }

    /**
     * Clears every node of the tree control so the new root replaces the old content. Without the
     * control, a detached TreeView is returned so initTree needs no null check.
     */
    private TreeView getTreeView() {
        TreeView tree = this.getControl(KEY_TREE);
        if (tree != null) {
            tree.deleteAllNodes();
        }
        if (tree == null) {
            return new TreeView();
        }
        return tree;
    }

    /**
     * Focuses the cached currentNode, or the root when that id is absent from the new tree, for
     * example after its row was deleted or when nothing is cached yet. It then expands the path to
     * each clicked node.
     */
    private void initTree(TreeNode root) {
        TreeView treeView = getTreeView();
        root.setIsOpened(true);
        treeView.addNode(root);
        String selectId = this.getPageCache().get("currentNode");
        TreeNode selectNode = this.getSelectNode(root, selectId, false);
        if (selectNode == null) {
            selectNode = root;
        }
        treeView.focusNode(selectNode);
        this.expandAllSelected(root, treeView);
    }

    /**
     * Nothing is expanded until a node has been clicked. For each clicked id plus currentNode, it
     * walks up the parent chain and expands each ancestor until the parent id equals the root id.
     * For a second-level node, its first-level parent is expanded and the walk stops once that
     * parent's parentid, the root id, is reached.
     */
    private void expandAllSelected(TreeNode root, TreeView tree) {
        Set<String> allClickNode = TemplateUtils.getAllClickNode(this.getPageCache());
        if (allClickNode.isEmpty()) {
            return;
        }
        String currentNode = this.getPageCache().get("currentNode");
        if (!HRStringUtils.isEmpty(currentNode)) {
            allClickNode.add(currentNode);
        }
        for (String selectid : allClickNode) {
            TreeNode selectNode = this.getSelectNode(root, selectid, false);
            if (selectNode == null) {
                continue;
            }
            String parentid = selectNode.getParentid();
            while (parentid != null && !parentid.equals(root.getId())) {
                tree.expand(parentid);
                if (selectNode == null) {
                    continue;
                }
                parentid = selectNode.getParentid();
                if (parentid != null) {
                    selectNode = this.getSelectNode(root, parentid, false);
                }
            }
        }

    }

    /**
     * Depth-first search below root, in child order; root itself is never matched. On a hit,
     * isBrother false returns the node, and true returns a neighbour from getCurrenNodeOrBrother,
     * with the node's direct parent passed in as rootNode. An empty id returns null at once.
     */
    private TreeNode getSelectNode(TreeNode root, String selectId, boolean isBrother) {
        if (StringUtils.isEmpty(selectId)) {
            return null;
        }
        List<TreeNode> children = root.getChildren();
        TreeNode node;
        if (children != null) {
            int size = children.size();

            for (int i = 0; i < size; ++i) {
                node = children.get(i);
                if (node != null) {
                    if (selectId.equals(node.getId())) {
                        return this.getCurrenNodeOrBrother(root, node, i, isBrother);
                    }

                    node = this.getSelectNode(node, selectId, isBrother);
                    if (node != null) {
                        return node;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 删除节点后，默认处理
     *
     * @param rootNode    当前节点的父节点
     * @param currentNode 当前节点
     * @param index       当前节点在父节点子列表中的下标
     * @param isBrother   是否取兄弟节点
     */
    private TreeNode getCurrenNodeOrBrother(TreeNode rootNode, TreeNode currentNode, int index, boolean isBrother) {
        if (!isBrother) {
            return currentNode;
        }
        List<TreeNode> children = rootNode.getChildren();
        int size = children.size();

        // Prefers the previous sibling, then the next one, then the parent. With three children
        // and index 0, --index gives -1, adding 2 gives 1, so child 1 is returned. With a single
        // child, index 1 equals size, so the parent is returned. The chosen node is tagged with
        // the data value currentNode.
        if (--index >= 0) {
            TreeNode treeNode = children.get(index);
            treeNode.setData("currentNode");
            return treeNode;
        } else {
            index += 2;

            if (index < size) {
                TreeNode treeNode = children.get(index);
                treeNode.setData("currentNode");
                return treeNode;
            } else {
                rootNode.setData("currentNode");
                return rootNode;
            }
        }

    }

    /**
     * Groups the rows by parent through TemplateUtils.getTreeMap, asks the worker for counts keyed
     * by node id starting from the root, then recursively builds the tree from the root map.
     */
    private TreeNode getTreeNode(List<Map<String, String>> rootNodeList) {
        Map<String, List<Map<String, String>>> nodeMap = TemplateUtils.getTreeMap(rootNodeList);
        Map<String, String> rootNode = TemplateUtils.getRootMap();

        Map<String, Long> countMap = tableWorker.getNodeDataSize(this.getView(), "8609760E-EF83-4775-A9FF");

        return createNode(rootNode, TemplateUtils.getRootNode(), nodeMap, countMap);
    }

    /**
     * Creates one TreeNode whose text is packed from its name, its count and its must-input flag,
     * attaches it to parentNode with the parentid from its map, and recurses into the maps listed
     * under its id in nodeMap. Every node starts closed; initTree opens only the root.
     */
    private TreeNode createNode(Map<String, String> map, TreeNode parentNode, Map<String, List<Map<String, String>>> nodeMap, Map<String, Long> countMap) {
        String id = map.get("id");
        String name = map.get("name");
        String parentId = map.get("parentid");
        String isMustInput = map.get("ismustinput");
        List<Map<String, String>> list = nodeMap.get(id);
        String formatName = TemplateUtils.packNodeName(name, getNodeFieldSize(id, countMap), isMustInput);
        TreeNode curNode = new TreeNode();
        curNode.setId(id);
        curNode.setText(formatName);
        curNode.setIsOpened(false);
        if (parentNode != null) {
            curNode.setParentid(parentId);
            parentNode.addChild(curNode);
        }

        if (list != null) {
            Iterator<Map<String, String>> iterator = list.iterator();
            while (iterator.hasNext()) {
                Map<String, String> dnm = iterator.next();
                createNode(dnm, curNode, nodeMap, countMap);
            }
        }
        return curNode;
    }

    /**
     * A missing or empty count map, or an id absent from it, yields 0.
     */
    private long getNodeFieldSize(String nodeId, Map<String, Long> countMap) {
        if (countMap == null || countMap.isEmpty()) {
            return 0;
        }
        Long count = countMap.get(nodeId);
        if (count == null) {
            count = 0L;
        }
        return count;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getView().setVisible(false, new String[]{"advconap3"});
        // 默认隐藏根节点字段列表
        this.getView().setVisible(false, new String[]{KEY_SHOW_ENTTITY});
        this.getView().setEnable(false, new String[]{KEY_SHOW_ENTTITY});
        setDefaultValue();
        setTreeMustInputKeyStatus();
    }

    /**
     * Root shows the root field list and hides the group field grid; any other node selects its
     * row and shows subentryentity. The dirty flag is read first and cleared again only if it was
     * clear before, so switching nodes leaves an unchanged form unchanged and keeps real edits
     * flagged.
     */
    private void refreshBillList(String nodeId) {
        boolean isChanged = this.getView().getModel().getDataChanged();
        if ("8609760E-EF83-4775-A9FF".equals(nodeId)) {
            showRootData(nodeId);
            this.getView().setVisible(false, new String[]{KEY_SUB_ENTRY_ENTITY});
            this.getView().setVisible(true, new String[]{KEY_SHOW_ENTTITY});
        } else {
            showSubEntry(nodeId);
            this.getView().setVisible(true, new String[]{KEY_SUB_ENTRY_ENTITY});
            this.getView().setVisible(false, new String[]{KEY_SHOW_ENTTITY});
        }
        if (!isChanged) {
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Selecting the group's row in entryentity makes the sub-entry grid follow that parent row; a
     * node id with no row (index -1) selects nothing and leaves the group names alone.
     */
    private void showSubEntry(String nodeId) {
        int index = TemplateUtils.getEntryIndex(this.getModel().getEntryEntity(KEY_ENTRY_ENTITY), nodeId, "nodeid");
        if (index > -1) {
            EntryGrid tableEntityGrid = this.getControl(KEY_ENTRY_ENTITY);
            tableEntityGrid.selectRows(index);
            this.setSubGridGroupName(index);
        }
        this.getModel().updateCache();

    }

    /**
     * Writes the selected group's nodename into groupname on every field row of the sub-entry
     * grid. A missing collection or an index at or beyond the row count leaves the rows untouched.
     */
    private void setSubGridGroupName(int index) {

        DynamicObjectCollection collection = getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        DynamicObjectCollection subCollection = getModel().getEntryEntity(KEY_SUB_ENTRY_ENTITY);
        if (subCollection == null || collection == null || index >= collection.size()) {
            return;

        }
        int size = subCollection.size();
        for (int i = 0; i < size; i++) {
            this.getModel().setValue("groupname", ((DynamicObject) collection.get(index)).getString("nodename"), i);
        }
    }

    /**
     * Only ever called with the root id, so showenttity always ends up disabled here. It is then
     * filled with the worker's field list for the root, with false passed where
     * cacheCurrentNodeField passes true.
     */
    private void showRootData(String nodeId) {
        this.getView().setEnable(!"8609760E-EF83-4775-A9FF".equals(nodeId), new String[]{KEY_SHOW_ENTTITY});
        List<Map<String, String>> fieldList = tableWorker.getCurrentNodeData(this.getView(), nodeId, false);
        tableWorker.showFieldByParentEneryIndex(this.getView(), KEY_SHOW_ENTTITY, fieldList);
        this.getModel().updateCache();
    }

    /**
     * Stores the field list of the current node's first-level branch, serialized as JSON under
     * currenNodeFields. An empty parent id leaves the previous cache in place.
     */
    private void cacheCurrentNodeField(String parentId, String nodeId) {
        if (HRStringUtils.isEmpty(parentId)) {
            return;
        }
        List<Map<String, String>> fieldList;
        // For a first-level node its own and its sub-groups' fields are cached. For a deeper node the
        // parent's data is read with the flag set to true.
        if ("8609760E-EF83-4775-A9FF".equals(parentId)) {
            fieldList = tableWorker.getCurrentNodeData(this.getView(), nodeId, true);
        } else {
            fieldList = tableWorker.getCurrentNodeData(this.getView(), parentId, true);
        }
        this.getPageCache().put("currenNodeFields", SerializationUtils.toJsonString(fieldList));
    }

    /**
     * Applies the edit modal's name and must-input flag to the node's row and the flag to its
     * child rows. A non-map result or an empty name does nothing.
     */
    private void editGroupNameAfterClose(Object params) {
        if (!isNotNullMap(params)) {
            return;
        }
        Map<String, String> returnMap = (Map<String, String>) params;
        String alias = returnMap.get("name");
        String isMustInput = returnMap.get("ismustinput");
        String id = returnMap.get("id");
        if (HRObjectUtils.isEmpty(alias)) {
            return;
        }
        List<Map<String, String>> treeList = TemplateUtils.getEntryList(this.getModel().getEntryEntity(KEY_ENTRY_ENTITY), TemplateConstant.ENTRY_MAP);
        treeList.forEach(item -> {
            if (item == null) {
                return;
            }
            if (item.get("id").equals(id)) {
                item.put("ismustinput", isMustInput);
                item.put("name", alias);
            }
        });

        this.editEentryentityName(returnMap);
    }

    /**
     * Accepts only a list result and hands it to the worker along with the cached currentNode. The
     * root check repeats the one in addField against the value cached at close time.
     */
    private void addSubEntryAfterClose(Object params) {
        boolean flag = params instanceof List;
        if (!flag) {
            return;
        }
        String currentNode = this.getPageCache().get("currentNode");
        if ("8609760E-EF83-4775-A9FF".equals(currentNode)) {
            this.getView().showTipNotification("请在子节点添加数据");
            return;
        }
        tableWorker.addField(this.getView(), (List) params, currentNode);

    }

    /**
     * Writes straight into the entry rows: the edited row gets both name and flag, and each direct
     * child row gets only the flag, so after an edit the children carry their parent's must-input
     * value.
     */
    private void editEentryentityName(Map<String, String> returnMap) {
        if (returnMap == null) {
            return;
        }
        DynamicObjectCollection collection = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        for (DynamicObject dynamicObject : collection) {
            //nodeid的修改
            if (HRStringUtils.equals(returnMap.get("id"), dynamicObject.getString("nodeid"))) {
                dynamicObject.set("ismustinput", returnMap.get("ismustinput"));
                dynamicObject.set("nodename", returnMap.get("name"));
            }
            //父节点（当前将要编辑节点的所有子节点），parentid的编辑，只编辑必录
            if (HRStringUtils.equals(returnMap.get("id"), dynamicObject.getString("parentid"))) {
                dynamicObject.set("ismustinput", returnMap.get("ismustinput"));
            }

        }


    }

    /**
     * A child group needs a non-empty name; it receives a new id from TemplateUtils.getNextNodeId
     * and is appended as one row under the parentid found in the returned map.
     */
    private void editChildGroupAfterClose(Object params) {
        if (!isNotNullMap(params)) {
            return;
        }
        Map<String, String> map = (Map) params;
        if (HRStringUtils.isEmpty(map.get("name"))) {
            return;
        }

        List<Map<String, String>> treeList = TemplateUtils.getEntryList(this.getModel().getEntryEntity(KEY_ENTRY_ENTITY), TemplateConstant.ENTRY_MAP);
        map.put("id", TemplateUtils.getNextNodeId(treeList, 0, this.getPageCache()));

        this.addEntryentitySignle(this.getModel(), map);
    }

    /**
     * Null entries are dropped, and entries whose anchor page already has a group row are removed
     * from the list. Each entry gets a new id from getNextNodeId and the root as parent. The
     * remaining entries then become rows, and the worker adds their must-input fields.
     */
    private void addGroupAfterClose(Object params) {
        boolean flag = params instanceof List;
        if (!flag) {
            return;
        }
        List<Map<String, String>> list = (List) params;
        List<Map<String, String>> treeList = TemplateUtils.getEntryList(this.getModel().getEntryEntity(KEY_ENTRY_ENTITY), TemplateConstant.ENTRY_MAP);
        Iterator<Map<String, String>> iterator = list.iterator();
        while (iterator.hasNext()) {
            Map<String, String> map = iterator.next();
            if (map == null) {
                iterator.remove();
                continue;
            }
            String pageId = map.get("anchorpage");
            boolean anyMatch = treeList.stream().filter(Objects::nonNull).map(item -> item.get("anchorpage"))
                    .anyMatch(item -> HRObjectUtils.equals(pageId, item));
            if (anyMatch) {
                iterator.remove();
            }
            String id = TemplateUtils.getNextNodeId(treeList, 0, this.getPageCache());
            map.put("id", id);
            map.put("parentid", "8609760E-EF83-4775-A9FF");

        }
        this.addEntryentity(list);
        // 在主画面上添加字段信息
        tableWorker.addMustInputField(this.getView(), list, KEY_ENTRY_ENTITY);
        // 更新树型图中必录字段
        this.setTreeMustInputKeyStatus();
    }


    private void addEntryentity(List<Map<String, String>> treeList) {
        // Appends one row per map, in list order.
        IDataModel model = this.getModel();
        for (Map<String, String> map : treeList) {
            this.addEntryentitySignle(model, map);
        }
    }

    /**
     * A missing parent id, or the parent id "0", is replaced by the root id, so a map with
     * parentid "0" becomes a first-level group. Every value is written by the row index that
     * createNewEntryRow returns, and null model or map adds nothing.
     */
    private void addEntryentitySignle(IDataModel model, Map<String, String> map) {
        if (model == null || map == null) {
            return;
        }
        int index = model.createNewEntryRow(KEY_ENTRY_ENTITY);

        String parentId = map.get("parentid");
        if (HRStringUtils.isEmpty(parentId) || "0".equals(parentId)) {
            parentId = "8609760E-EF83-4775-A9FF";
        }

        model.setValue("nodeid", map.get("id"), index);
        model.setValue("parentid", parentId, index);
        model.setValue("nodename", map.get("name"), index);
        model.setValue("ismustinput", map.get("ismustinput"), index);
        model.setValue("anchorpage", map.get("anchorpage"), index);

    }

    private boolean isNotNullMap(Object params) {
        boolean flag = params instanceof Map;
        return params != null && flag;
    }

    /**
     * 初始化所有可选分组及其字段
     */
    private void initAllOptionalNode() {
        List<Map<String, String>> list = TemplateUtils.getDatatFromCache(this.getPageCache(), "allOptionalNode");
        // The query runs only while the cached list is empty, so when it finds no groups it is
        // repeated on the next refresh. The ids of the groups found also drive the field query.
        if (list.isEmpty()) {
            DynamicObject[] dynamicObjects = TemplateServiceHelper.queryAllOptionalNode();
            list = Stream.of(dynamicObjects).map(item -> {
                Map<String, String> map = new HashMap<>();
                // Each group's own id is stored as anchorpage, the same key that group rows and
                // field rows use to refer to it.
                map.put("anchorpage", item.getString("id"));
                map.put("name", item.getString("name"));
                map.put("ismustinput", item.getString("ismustinput"));
                return map;
            }).collect(Collectors.toList());
            this.getPageCache().put("allOptionalNode", SerializationUtils.toJsonString(list));

            // 缓存字段
            List<Long> pageIds = Stream.of(dynamicObjects).filter(Objects::nonNull)
                    .map(item -> item.getLong("id"))
                    .collect(Collectors.toList());

            this.initAllOptionalTableData(pageIds);
        }

    }

    /**
     * Caches every field of the given groups under allOptionalField, with the owning group's id in
     * anchorpage and txtfield stored as field.
     */
    private void initAllOptionalTableData(List<Long> pageList) {
        DynamicObject[] dynamicObjects = TemplateServiceHelper.queryAllOptionalTableField(pageList);

        List<Map<String, String>> list = Stream.of(dynamicObjects).filter(Objects::nonNull).map(item -> {
            Map<String, String> map = new HashMap<>();
            map.put("id", item.getString("id"));
            map.put("number", item.getString("number"));
            map.put("anchorpage", item.getString("page.id"));
            map.put("field", item.getString("txtfield"));
            map.put("name", item.getString("name"));
            map.put("ismustinput", item.getString("ismustinput"));
            return map;
        }).collect(Collectors.toList());
        this.getPageCache().put("allOptionalField", SerializationUtils.toJsonString(list));
    }


    /**
     * Returns the anchor page of the clicked node's first-level group, which is the node itself
     * when its parent is the root and otherwise its parent. Clicking a second-level node returns
     * its parent row's anchorpage. The root, or a node without a matching row, gives an empty
     * string.
     */
    private String getCurrentAnchorpage(final TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        String parentId = (String) evt.getParentNodeId();

        if ("8609760E-EF83-4775-A9FF".equals(nodeId)) {
            return "";
        }
        String matchId;
        if (!"8609760E-EF83-4775-A9FF".equals(parentId)) {
            matchId = parentId;
        } else {
            matchId = nodeId;
        }
        DynamicObjectCollection collection = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        List<Map<String, String>> list = TemplateUtils.getEntryList(collection, TemplateConstant.ENTRY_MAP);
        return list.stream().filter(Objects::nonNull)
                .filter(item -> HRStringUtils.equals(matchId, item.get("id")))
                .map(item -> item.get("anchorpage")).findAny().orElse("");
    }

    /**
     * A null box value counts as false. Each row allowed to change gets the box value as a string,
     * and the tree is rebuilt so the node texts show the new flags.
     */
    private void changeTreeMustInput() {
        Object object = this.getModel().getValue(TREE_MUST_INPUT);
        String isMustInput = object == null ? Boolean.FALSE.toString() : String.valueOf(object);
        DynamicObjectCollection collection = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        if (collection == null) {
            return;
        }
        for (DynamicObject dynamicObject : collection) {
            if (isCanChangeMustInput(dynamicObject, collection)) {
                dynamicObject.set("ismustinput", isMustInput);
            }
        }
        this.refreshTree();
    }

    /**
     * A first-level row is locked when its own anchor page is must-input. A deeper row is locked
     * when its parent row's anchor page is must-input, and a parent row that cannot be found
     * leaves the row changeable.
     */
    private boolean isCanChangeMustInput(DynamicObject dynamicObject, DynamicObjectCollection collection) {
        String parentId = dynamicObject.getString("parentid");

        // 如果当前节点为根节点子节点，且必录字段不可更改

        if ("8609760E-EF83-4775-A9FF".equals(parentId)) {
            return !Boolean.TRUE.equals(dynamicObject.getBoolean("anchorpage.ismustinput"));
        }

        Boolean flag = collection.stream().filter(Objects::nonNull)
                .filter(item -> HRStringUtils.equals(parentId, item.getString("nodeid"))).anyMatch(item ->
                        item.getBoolean("anchorpage.ismustinput"));

        return !Boolean.TRUE.equals(flag);
    }

    /**
     * For the template whose id equals 1000, both image fields are set to paths under the current
     * domain context URL; any other id leaves them as bound.
     */
    private void setDefaultValue() {
        Object pkId = this.getModel().getValue("id");
        if (HRObjectUtils.equals(pkId, 1000L)) {
            String url = UrlService.getDomainContextUrl();
            this.getModel().setValue("picturefield", InfoCollectionUtils.strAppend(url, "/images/pc/other/hr_yrzbg_1621_1040.png"));
            this.getModel().setValue("logo", InfoCollectionUtils.strAppend(url, "/images/pc/other/logo_white.png"));

        }

    }

    /**
     * The list check box shows whether every field row of the visible grid is required:
     * displayisneed is checked on the root list and isneed on a group's fields. An empty grid
     * gives false, and the dirty flag is restored as in refreshBillList.
     */
    private void setListMustInputStatus() {
        boolean isChange = this.getModel().getDataChanged();

        boolean allMustInputFlag;
        if ("8609760E-EF83-4775-A9FF".equals(this.getPageCache().get("currentNode"))) {
            // 根节点路径下
            allMustInputFlag = this.isAllMustInput(this.getModel().getEntryEntity(KEY_SHOW_ENTTITY), "displayisneed");
        } else {
            // 子节点路径
            allMustInputFlag = this.isAllMustInput(this.getModel().getEntryEntity(KEY_SUB_ENTRY_ENTITY), "isneed");
        }
        this.getModel().setValue("chkfieldinput", allMustInputFlag);
        if (!isChange) {
            this.getModel().setDataChanged(false);
        }

    }

    /**
     * Same rule for the template box, applied over ismustinput of all group rows, with the dirty
     * flag restored afterwards.
     */
    private void setTreeMustInputKeyStatus() {
        boolean isChange = this.getModel().getDataChanged();

        boolean flag = this.isAllMustInput(this.getModel().getEntryEntity(KEY_ENTRY_ENTITY), "ismustinput");
        this.getModel().setValue(TREE_MUST_INPUT, flag);

        if (!isChange) {
            this.getModel().setDataChanged(false);
        }

    }

    /**
     * Returns false for a null or empty collection, or when any non-null row has the flag false,
     * and true otherwise. Flags true, true give true; flags true, false give false.
     */
    private boolean isAllMustInput(DynamicObjectCollection collection, String key) {
        if (collection == null || collection.size() == 0) {
            return false;
        }
        return (boolean) collection.stream().filter(Objects::nonNull).map(item -> item.getBoolean(key))
                .filter(Boolean.FALSE::equals).findAny().orElseGet(() -> Boolean.TRUE);
    }

    /**
     * Caches the trimmed, non-null names of the node's direct child rows as JSON under
     * subGroupNameCache; the list is empty when nodeId or the rows are missing.
     */
    private void cacheCurrentSubNodeName(String nodeId) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        List<String> subGroupName;
        if (collection == null || nodeId == null) {
            subGroupName = new ArrayList<>();
        } else {
            subGroupName = collection.stream().filter(Objects::nonNull)
                    .filter(item -> nodeId.equals(item.getString("parentid")))
                    .map(item -> item.getString("nodename"))
                    .filter(Objects::nonNull).map(String::trim).collect(Collectors.toList());
        }
        this.getPageCache().put("subGroupNameCache", SerializationUtils.toJsonString(subGroupName));
    }

}

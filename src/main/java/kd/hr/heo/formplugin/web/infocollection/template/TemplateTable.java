/*
 * Manages a template form whose outer node entry owns rows of a field sub-entry, using the node
 * selection to decide which fields the sub-entry holds. Field methods first make the target node
 * row current, by selecting it in its grid or setting the model's current row index, and then read
 * or edit the sub-entry. getDataList walks several nodes this way and then restores the node whose
 * id is cached in the page cache under "currentNode". Field rows travel as string maps, and
 * getNodeDataSize turns them into per-node counts that are rolled up to parents and to a fixed
 * root id. One shared instance is returned by getInstance, and it keeps no per-view state.
 */
package kd.hr.heo.formplugin.web.infocollection.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.formplugin.web.infocollection.constant.TemplateConstant;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplateUtils;

/**
 * 模板框架表格-工具类
 *
 */
public class TemplateTable {
    /**
     * Eagerly created shared instance; all working state lives in the passed view and its model,
     * so callers can share it across views.
     */
    private static TemplateTable templateTable = new TemplateTable();

    /**
     * entry entity
     */
    private static final String KEY_ENTRY_ENTITY = "entryentity";

    /**
     * sub entry entity
     */
    private static final String KEY_SUB_ENTRY_ENTITY = "subentryentity";

    public static TemplateTable getInstance() {
        return templateTable;
    }

    /**
     * 模板框架 删除操作字段
     *
     * @param view view
     */
    public void deleteField(IFormView view, String childEntryKey, String entryKey) {
        // Rows come from the grid's current selection, not from the data; no selection means
        // nothing is deleted and no message is shown.
        int[] rows = getSubEntryRows(view, childEntryKey);
        if (rows.length == 0) {
            return;
        }
        DynamicObjectCollection entity = view.getModel().getEntryEntity(childEntryKey);
        if (Objects.isNull(entity)) {
            return;
        }

        // Deletion is all-or-nothing: if any selected row is mandatory, none of the selected rows
        // are removed.
        if (canDelete(rows, view, entryKey, childEntryKey)) {
            view.getModel().deleteEntryRows(childEntryKey, rows);
        }
    }

    /**
     * 获取单据体选中行
     *
     * @param view        view
     * @param subEntryKey subEntryKey
     * @return rows
     */
    private int[] getSubEntryRows(IFormView view, String subEntryKey) {
        EntryGrid subEntryGrid = view.getControl(subEntryKey);
        return subEntryGrid.getSelectRows();
    }

    /**
     * Returns false without any message when the cached current node id is missing from the node
     * entry, and returns false with a tip when a selected row is mandatory.
     */
    private boolean canDelete(int[] rows, IFormView view, String keyEntry, String keySubEntry) {
        IPageCache pageCache = view.getService(IPageCache.class);
        String nodeId = pageCache.get("currentNode");
        IDataModel model = view.getModel();
        DynamicObjectCollection nodeCollect = model.getEntryEntity(keyEntry);
        int index = TemplateUtils.getEntryIndex(nodeCollect, nodeId, "nodeid");
        if (index < 0) {
            return false;
        }
        EntryGrid entityGrid = view.getControl(keyEntry);
        // Selecting the node row makes the sub-entry read on the next line belong to that node, so
        // the grid's row indices line up with positions in that collection.
        entityGrid.selectRows(index);
        DynamicObjectCollection collection = view.getModel().getEntryEntity(keySubEntry);
        for (int row : rows) {
            DynamicObject fieldDy = (DynamicObject) collection.get(row);
            if (fieldDy == null) {
                continue;
            }
            // Reads the flag through the field reference, so it is the field definition's
            // mandatory setting, not the row's own isneed value, that blocks deletion.
            boolean isMustCreate = fieldDy.getBoolean("field.ismustinput");
            if (isMustCreate) {
                view.showTipNotification("存在不可删除字段，请确保所有字段可删除");
                return false;
            }
        }
        return true;
    }

    /**
     * Silently does nothing when any argument is null or the node id has no row; otherwise appends
     * one sub-entry row per map under that node.
     */
    public void addField(IFormView view, List<Map<String, String>> fields, String nodeId) {
        if (Objects.isNull(view) || Objects.isNull(fields) || Objects.isNull(nodeId)) {
            return;
        }
        DynamicObjectCollection nodeSet = view.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        int index = TemplateUtils.getEntryIndex(nodeSet, nodeId, "nodeid");
        if (index == -1) {
            return;
        }
        EntryGrid tableEntityGrid = view.getControl(KEY_ENTRY_ENTITY);
        tableEntityGrid.selectRows(index);
        for (Map<String, String> dataMap : fields) {
            // A null map ends the whole loop, so maps before it are added and maps after it are
            // skipped.
            if (dataMap == null) {
                return;
            }
            int tableIndex = view.getModel().createNewEntryRow(KEY_SUB_ENTRY_ENTITY);
            view.getModel().setValue("field", dataMap.get("field"), tableIndex);
            // The map key "ismustinput" feeds the row's isneed column, so callers must supply that
            // key rather than "isneed".
            view.getModel().setValue("isneed", dataMap.get("ismustinput"), tableIndex);
        }
    }


    /**
     * 根据选择的entry获取展示的字段
     *
     * @param view      view
     * @param keyTable  keyTable
     * @param fieldList fieldList
     */
    public void showFieldByParentEneryIndex(IFormView view, String keyTable, List<Map<String, String>> fieldList) {
        // A null list leaves the table as it is, while an empty list clears it. Otherwise every
        // existing row is removed and one row is written per map, in list order.
        if (Objects.isNull(fieldList)) {
            return;
        }
        IDataModel model = view.getModel();
        model.deleteEntryData(keyTable);
        for (Map<String, String> dataMap : fieldList) {
            int rowIndex = model.createNewEntryRow(keyTable);
            setModelValue(model, rowIndex, dataMap);
        }
    }

    /**
     * 给表格行中的第rowIndex行赋值
     *
     * @param model    model
     * @param rowIndex rowIndex
     * @param dataMap  dataMap
     */
    private void setModelValue(IDataModel model, int rowIndex, Map<String, String> dataMap) {
        // Every map key is used directly as a column key of the row, so maps must carry column
        // keys of keyTable.
        for (Map.Entry<String, String> data : dataMap.entrySet()) {
            String val = data.getValue();
            String key = data.getKey();
            model.setValue(key, val, rowIndex);
        }
    }

    /**
     * Tags each map in place with the node it belongs to and its display group name, which
     * getNodeDataSize later groups by; null entries are skipped.
     */
    private void addNodeToMap(List<Map<String, String>> nodeIds, String nodeId, String nodeName) {
        int size = nodeIds.size();
        for (int i = 0; i < size; i++) {
            Map<String, String> nodeInfoMap = nodeIds.get(i);
            if (nodeInfoMap == null) {
                continue;
            }
            nodeInfoMap.put("shownodeid", nodeId);
            nodeInfoMap.put("displaygroup", nodeName);
        }
    }

    /**
     * 根据单据体获取数据集合，并且组合成map
     *
     * @param nodeMap       nodeMap
     * @param view          view
     * @param keyEntry      keyEntry
     * @param keyChildEntry keyChildEntry
     * @param entityMap     entityMap
     * @return list
     */
    public List<Map<String, String>> getDataList(Map<String, Integer> nodeMap, IFormView view,
                                                 String keyEntry, String keyChildEntry, Map<String, String> entityMap) {
        // Each nodeMap entry pairs a node id with its row index in keyEntry. Entries with an empty
        // id or a null index are skipped, and the results are appended in the map's iteration
        // order.
        if (Objects.isNull(nodeMap) || Objects.isNull(view)) {
            return new ArrayList<>();
        }
        IEntryOperate iModel = view.getModel();
        DynamicObjectCollection nodeCollection = view.getModel().getEntryEntity(keyEntry);
        if (Objects.isNull(nodeCollection)) {
            return new ArrayList<>();
        }
        List<Map<String, String>> dataList = new ArrayList<>(nodeCollection.size());
        for (Map.Entry<String, Integer> nodeEntry : nodeMap.entrySet()) {
            String nodeId = nodeEntry.getKey();
            Integer groupIndex = nodeEntry.getValue();
            if (HRStringUtils.isEmpty(nodeId) || groupIndex == null) {
                continue;
            }
            String groupName = getGroupName(nodeCollection, groupIndex, nodeId);
            // Changing the current node row changes which rows getEntryEntity returns for
            // keyChildEntry on the next line, which is why the current row is put back after the
            // loop.
            iModel.setEntryCurrentRowIndex(keyEntry, groupIndex);
            DynamicObjectCollection collection = iModel.getEntryEntity(keyChildEntry);
            List<Map<String, String>> entryList = TemplateUtils.getEntryList(collection, entityMap);
            addNodeToMap(entryList, nodeId, groupName);
            dataList.addAll(entryList);
        }
        // Without this step the form would be left on the last node visited instead of the node
        // the user is on.
        revertCurrentIndex(view, nodeCollection, keyEntry);
        return dataList;
    }

    /**
     * 恢复当前选中行
     *
     * @param view
     * @param nodeCollection
     * @param keyEntry
     */
    private void revertCurrentIndex(IFormView view, DynamicObjectCollection nodeCollection, String keyEntry) {
        // If the cached node id is not found, the current row stays wherever getDataList left it.
        IPageCache pageCache = view.getService(IPageCache.class);
        String nodeId = pageCache.get("currentNode");
        // 找到缓存的节点id 重新赋值
        int index = TemplateUtils.getEntryIndex(nodeCollection, nodeId, "nodeid");
        if (index == -1) {
            return;
        }
        IEntryOperate iModel = view.getModel();
        iModel.setEntryCurrentRowIndex(keyEntry, index);
    }

    private String getGroupName(DynamicObjectCollection nodeCollection, int groupIndex, String nodeId) {
        // Returns an empty name when the collection is null or groupIndex exceeds its size.
        if (nodeCollection == null || nodeCollection.size() < groupIndex) {
            return "";
        }

        // Finds the parent id of the node whose nodeid matches; when no node matches, the fixed
        // root id is used, which yields no prefix.
        String parentId = nodeCollection.stream()
                .filter(Objects::nonNull)
                .filter(item -> HRStringUtils.equals(item.getString("nodeid"), nodeId))
                .map(item -> item.getString("parentid"))
                .findAny()
                .orElse("8609760E-EF83-4775-A9FF");
        String supNode = "";
        // Only one parent level is prefixed. For example, parent name "Basic" and row name
        // "Contact" give "Basic-Contact", while a node whose parent is the root id gives just
        // "Contact".
        if (!HRStringUtils.equals("8609760E-EF83-4775-A9FF", parentId)) {
            supNode = nodeCollection.stream()
                    .filter(Objects::nonNull)
                    .filter(item -> HRStringUtils.equals(parentId, item.getString("nodeid")))
                    .map(item -> item.getString("nodename"))
                    .findAny()
                    .orElse("");
        }

        // The name part is read by row index, while the prefix is found by node id, so groupIndex
        // and nodeId must refer to the same row.
        String nodeName = nodeCollection.get(groupIndex).getString("nodename");
        if (HRStringUtils.isNotEmpty(supNode)) {
            nodeName = supNode + "-" + nodeName;
        }
        return nodeName;
    }

    /**
     * 批量增加必填字段
     *
     * @param view
     * @param mustCreateFieldList
     * @param keyEntry
     */
    public void addMustInputField(IFormView view, List<Map<String, String>> mustCreateFieldList, String keyEntry) {
        if (Objects.isNull(mustCreateFieldList) || Objects.isNull(view)) {
            return;
        }

        // 更新模型缓存
        view.getModel().updateCache();
        IPageCache pageCache = view.getService(IPageCache.class);
        // The fields actually added come from the list cached under "allOptionalField"; the passed
        // list only decides which anchor pages are considered.
        List<Map<String, String>> allOptionalFields = TemplateUtils.getDatatFromCache(pageCache, "allOptionalField");
        DynamicObjectCollection nodeCollect = view.getModel().getEntryEntity(keyEntry);
        List<Map<String, String>> entryInfos = TemplateUtils.getEntryList(nodeCollect, TemplateConstant.ENTRY_MAP);
        entryInfos.addAll(mustCreateFieldList);
        // 筛选出相关锚点页面中的必填字段
        List<String> anchorIds = mustCreateFieldList.stream().filter(Objects::nonNull)
                .map(item -> item.get("anchorpage")).filter(HRStringUtils::isNotEmpty).distinct().collect(Collectors.toList());
        // Keeps cached fields whose anchor page is among those ids and whose ismustinput is the
        // text "true". Because anchorIds holds no null, every kept field has a non-null anchor
        // key, which groupingBy below requires.
        allOptionalFields = allOptionalFields.stream()
                .filter(Objects::nonNull)
                .filter(item -> anchorIds.contains(item.get("anchorpage")))
                .filter(item -> HRStringUtils.equals(Boolean.TRUE.toString(), item.get("ismustinput")))
                .collect(Collectors.toList());
        // 赋值字段属性
        allOptionalFields.forEach(item -> {
            // addField reads the "field" key, so each field's id is copied there before the fields
            // are grouped.
            item.put("field", item.get("id"));
        });
        // 按锚点进行分组
        Map<String, List<Map<String, String>>> groupMap = allOptionalFields.stream()
                .collect(Collectors.groupingBy(item -> item.get("anchorpage")));
        for (Map.Entry<String, List<Map<String, String>>> value : groupMap.entrySet()) {
            String anchorId = value.getKey();
            // Fields whose anchor page has no node row are dropped without notice.
            String nodeId = getNodeId(nodeCollect, anchorId);
            if (HRStringUtils.isEmpty(nodeId)) {
                continue;
            }
            addField(view, value.getValue(), nodeId);
        }
    }

    /**
     * Linear scan that returns the nodeid of the first node row whose anchor page reference id
     * equals anchorId, or an empty string when none matches or the input is null or empty.
     */
    private String getNodeId(DynamicObjectCollection nodeCollect, String anchorId) {
        if (Objects.isNull(nodeCollect) || HRStringUtils.isEmpty(anchorId)) {
            return "";
        }
        int size = nodeCollect.size();
        for (int index = 0; index < size; index++) {
            DynamicObject nodeDy = (DynamicObject) nodeCollect.get(index);
            if (HRStringUtils.equals(anchorId, nodeDy.getString("anchorpage.id"))) {
                return nodeDy.getString("nodeid");
            }
        }
        return "";
    }

    /**
     * 批量删除节点
     *
     * @param nodeIds
     * @param formView formView
     */
    public void deleteEntry(List<String> nodeIds, IFormView formView, String keyEntry, String keyChildEntry) {
        DynamicObjectCollection nodeCollection = formView.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        if (Objects.isNull(nodeCollection) || Objects.isNull(nodeIds)) {
            return;
        }
        // The array is sized for every requested id, and index counts only the ids that were
        // found.
        int[] nodeRows = new int[nodeIds.size()];
        EntryGrid entryGridC = formView.getControl(keyEntry);
        int index = 0;
        for (String nodeId : nodeIds) {
            int row = TemplateUtils.getEntryIndex(nodeCollection, nodeId, "nodeid");
            if (row > -1) {
                nodeRows[index] = row;
                // Each found node is selected so its own sub-entry rows can be cleared. Its row
                // index is recorded, and all node rows are removed in one call at the end, so
                // indices gathered earlier still refer to the same rows. For example, ids [a, x,
                // b] with a at row 2, x missing and b at row 5 give [2, 5, 0] trimmed to [2, 5].
                entryGridC.selectRows(row);
                formView.getModel().deleteEntryData(keyChildEntry);
                index++;
            }
        }
        // 只删除找到的节点行
        formView.getModel().deleteEntryRows(keyEntry, Arrays.copyOf(nodeRows, index));
    }

    /**
     * 只获取当前节点下各组字段的数量
     *
     * @param view   view
     * @param nodeId nodeId
     * @return 节点id-字段数
     */
    public Map<String, Long> getNodeDataSize(IFormView view, String nodeId) {
        // Gathers the node ids that getAllNodeIds returns for nodeId, maps them to node row
        // indices, collects their field rows, and counts the rows per shownodeid tag.
        List<String> ids = TemplateUtils.getAllNodeIds(nodeId, view.getModel(),
                KEY_ENTRY_ENTITY, TemplateConstant.ENTRY_MAP);
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        Map<String, Integer> nodeMap = TemplateUtils.getNodeMapping(entryEntity, ids, "nodeid");
        List<Map<String, String>> dataList = getDataList(nodeMap, view,
                KEY_ENTRY_ENTITY, KEY_SUB_ENTRY_ENTITY, TemplateConstant.SUB_ENTRY_MAP);
        // 处理返回共计字段
        Map<String, Long> countMap = dataList.stream().filter(Objects::nonNull)
                .filter(item -> HRStringUtils.isNotEmpty(item.get("shownodeid")))
                .collect(Collectors.groupingBy(item -> item.get("shownodeid"), Collectors.counting()));
        // 获取所有组与分组对应关系
        List<Map<String, String>> nodeDatas = TemplateUtils.getEntryList(entryEntity, TemplateConstant.ENTRY_MAP);
        // 返回各节点及其上级节点的字段数
        return packageCountMap(countMap, nodeDatas);
    }

    /**
     * Mutates and returns the passed count map; null inputs give a new empty map instead.
     */
    private Map<String, Long> packageCountMap(Map<String, Long> countMap, List<Map<String, String>> nodeDatas) {
        if (Objects.isNull(countMap) || Objects.isNull(nodeDatas)) {
            return new HashMap<>(0);
        }
        // Any count already gathered for the root id is overwritten with 0 before the snapshot, so
        // the snapshot holds only the groups' own counts.
        countMap.put("8609760E-EF83-4775-A9FF", 0L);
        // This copy is taken before any parent accumulation, so the root total below counts each
        // field only once.
        Map<String, Long> ownCounts = new HashMap<>(countMap);
        for (Map<String, String> nodeEntry : nodeDatas) {
            if (Objects.isNull(nodeEntry)) {
                continue;
            }
            String groupId = nodeEntry.get("id");
            String parentId = nodeEntry.get("parentid");
            // Ids without fields, and parents not yet seen, start at 0, so the unboxing get calls
            // below never meet a missing key.
            if (!countMap.containsKey(groupId)) {
                countMap.put(groupId, 0L);
            }
            if (!countMap.containsKey(parentId)) {
                countMap.put(parentId, 0L);
            }
            // Each group's count is added to its direct parent, so a child with 3 fields under a
            // group with 2 gives the group 5; the root total is the sum of the groups' own counts.
            long supCount = countMap.get(parentId);
            // The group's current value already includes what earlier rows added to it, so a
            // child's total reaches its grandparent only when the child's row comes before its
            // parent's row in nodeDatas.
            supCount = supCount + countMap.get(groupId);
            countMap.put(parentId, supCount);
        }
        // 累加到根节点
        countMap.put("8609760E-EF83-4775-A9FF", ownCounts.values().stream().mapToLong(Long::longValue).sum());
        return countMap;
    }

    /**
     * 获取当前节点下的可选字段
     *
     * @param view   view
     * @param nodeId nodeId
     * @return 全量字段
     */
    public List<Map<String, String>> getCurrentNodeData(IFormView view, String nodeId, boolean isAll) {
        // For the root id, or when isAll is set, the ids returned by getAllNodeIds are gathered;
        // otherwise only the node itself is read.
        List<String> ids = new ArrayList<>();
        if ("8609760E-EF83-4775-A9FF".equals(nodeId) || isAll) {
            ids = TemplateUtils.getAllNodeIds(nodeId, view.getModel(), KEY_ENTRY_ENTITY, TemplateConstant.ENTRY_MAP);
        }
        // The node's own id is always included, so its own fields are returned in both cases.
        ids.add(nodeId);
        Map<String, Integer> nodeMap = TemplateUtils.getNodeMapping(view.getModel().getEntryEntity(KEY_ENTRY_ENTITY), ids, "nodeid");
        return getDataList(nodeMap, view,
                KEY_ENTRY_ENTITY, KEY_SUB_ENTRY_ENTITY, TemplateConstant.SUB_ENTRY_MAP);
    }

    /**
     * 上移 下移
     *
     * @param childEntryKey 模板表格-业务字段实体标识
     * @param view          view固定参数
     * @param isUp          是否向上调整
     */
    public void moveUpDown(String childEntryKey, IFormView view, boolean isUp) {
        // All selected rows move one step in a single call, and the model cache is refreshed after
        // every move.
        int[] rows = getSubEntryRows(view, childEntryKey);
        if (rows.length == 0) {
            return;
        }
        if (isUp) {
            view.getModel().moveEntryRowsUp(childEntryKey, rows);
        } else {
            view.getModel().moveEntryRowsDown(childEntryKey, rows);
        }
        view.getModel().updateCache();
    }

    /**
     * 置顶
     *
     * @param view          view
     * @param childEntryKey 业务字段键
     */
    public void moveTop(String childEntryKey, IFormView view) {
        // Requires exactly one selected row, otherwise it shows a tip and stops.
        int[] rows = getSubEntryRows(view, childEntryKey);
        if (rows.length != 1) {
            view.showTipNotification("请选择一行数据");
            return;
        }

        // Moves up once per row above the selection, and each call re-reads the grid selection;
        // for example, a row at index 3 takes three single-step moves to reach index 0.
        for (int i = rows[0]; i > 0; i--) {
            moveUpDown(childEntryKey, view, true);
        }

    }

    /**
     * 置后
     *
     * @param view          view
     * @param childEntryKey 业务字段键
     */
    public void moveRear(String childEntryKey, IFormView view) {
        int[] rows = getSubEntryRows(view, childEntryKey);
        if (rows.length != 1) {
            view.showTipNotification("请选择一行数据");
            return;
        }
        // The step count is len - 1 - rows[0]; for example, with 6 rows and row 2 selected, three
        // downward moves bring it to index 5.
        DynamicObjectCollection coll = view.getModel().getEntryEntity(childEntryKey);
        int len = coll.size();
        for (int i = rows[0]; i < len - 1; i++) {
            moveUpDown(childEntryKey, view, false);
        }
    }

    /**
     * 修改候选字段必填属性
     *
     * @param key           取值字段键
     * @param view          view
     * @param childEntryKey 业务字段
     */
    public void changeFieldInputProperty(String key, IFormView view, String childEntryKey) {
        // Reads a header value and copies it into isneed on every sub-entry row whose field
        // reference exists and is not mandatory. Mandatory fields keep their isneed value, and a
        // null header value changes nothing.
        Object visibleValue = view.getModel().getValue(key);
        DynamicObjectCollection collection = view.getModel().getEntryEntity(childEntryKey);
        if (Objects.isNull(collection)) {
            return;
        }
        int len = collection.size();
        for (int index = 0; index < len; index++) {
            // 字段
            Object fieldValue = view.getModel().getValue("field", index);
            boolean isExist = (fieldValue instanceof DynamicObject) && visibleValue != null;

            if (isExist) {
                Object isMustInput = ((DynamicObject) fieldValue).get("ismustinput");
                if (HRObjectUtils.equals(isMustInput, false)) {
                    view.getModel().setValue("isneed", visibleValue, index);
                }
            }
        }
    }

    public void previewLogin(IFormView view) {
        IDataModel model = view.getModel();
        // The stored image paths are turned into full URLs before being passed to the preview
        // form.
        String backgroundImage = HRImageUrlUtil.getImageFullUrl((String) model.getValue("picturefield"));
        Object logo = HRImageUrlUtil.getImageFullUrl((String) model.getValue("logo"));
        Object companyName = model.getValue("companyname");
        // The company name field is expected to hold a localized value; a null value becomes an
        // empty name rather than an error.
        OrmLocaleValue ormLocaleValue = (OrmLocaleValue) companyName;
        String localCompanyName = ormLocaleValue == null ? "" : ormLocaleValue.getLocaleValue();

        // Opens the login form in a new window with isPreview set, passing the images and the name
        // as custom parameters rather than saving them.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("heo_colltemplate_login");
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        showParameter.setCustomParam("isPreview", true);
        showParameter.setCustomParam("backgroundImage", backgroundImage);
        showParameter.setCustomParam("companyLogo", logo);
        showParameter.setCustomParam("platformName", localCompanyName);
        view.showForm(showParameter);
    }

}

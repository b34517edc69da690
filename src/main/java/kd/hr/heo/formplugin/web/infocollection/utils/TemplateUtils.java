/*
 * Helpers for the tree of information groups in a template dialog. Grouped JSON is read from the
 * page cache and form parameters, entry rows are turned into string maps keyed by caller-chosen
 * names, and tree nodes are grouped, indexed and filtered. Callers that build trees share a fixed
 * root id with getRootNode, getRootMap and getAllNodeIds. The page cache carries state between
 * calls: the last issued node id under "nextNodeId" and the clicked nodes under "selectnodes".
 * Node maps use the keys "id", "parentid" and "name".
 */
package kd.hr.heo.formplugin.web.infocollection.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 资料模板工具类
 */
public class TemplateUtils {

    private TemplateUtils() {
    }

    /**
     * Shared by every static method here; failures in JSON parsing are logged and turned into
     * empty results rather than thrown.
     */
    private static final Log logger = LogFactory.getLog(TemplateUtils.class);
    // 视图下一个节点标识，序列号
    private static final String NEXT_NODE_ID = "nextNodeId";
    // 容量
    private static final int MAX_SIZE = 1000;
    /**
     * Appended after a group name to mark a group that must be filled in.
     */
    private static final char ASTERISK = '*';

    /**
     * Parses the custom parameter stored under key as a JSON object. A null parameter object or an
     * empty key gives an empty map, and any parse exception is logged as a warning and also gives
     * an empty map.
     */
    public static Map getParamsMap(FormShowParameter formShowParameter, String key) {
        if (formShowParameter == null || HRStringUtils.isEmpty(key)) {
            return new HashMap<>(0);
        }
        Map cast;
        try {
            cast = HRJSONUtils.convertJSONObjectToMap(formShowParameter.getCustomParams().get(key));
        } catch (Exception e) {
            logger.warn("cast params json error", e);
            return new HashMap<>(0);
        }
        return cast;
    }

    // 树节点按父节点分组
    // key : 父节点id
    public static Map<String, List<Map<String, String>>> getTreeMap(List<Map<String, String>> rootNodeList) {
        // Groups nodes by their "parentid" value, keeping each group in list order; nodes without
        // a parentid fall under the null key, which HashMap allows. For example, nodes A(parentid
        // "") and B, C(parentid A) give {"": [A], A: [B, C]}.
        Map<String, List<Map<String, String>>> nodeMap = new HashMap<>(rootNodeList.size());
        Iterator<Map<String, String>> iterator = rootNodeList.iterator();
        while (iterator.hasNext()) {
            Map<String, String> node = iterator.next();
            String parentId = node.get("parentid");
            List<Map<String, String>> list = nodeMap.get(parentId);
            if (list == null) {
                list = new ArrayList<>();
                nodeMap.put(parentId, list);
            }
            list.add(node);
        }
        return nodeMap;
    }

    /**
     * Reads a JSON array from the page cache. A missing value, a value that casts to null, or a
     * cast exception all give a new empty list, so callers never receive null.
     */
    public static List<Map<String, String>> getDatatFromCache(IPageCache pageCache, String key) {
        try {
            List<Map<String, String>> list = HRJSONUtils.cast(pageCache.get(key), List.class);
            if (list != null) {
                return list;
            }
        } catch (Exception e) {
            logger.error("HRJSONUtils cast json error", e);
        }
        return new ArrayList<>();
    }

    // 获取下一个子节点可用的标识
    public static String getNextNodeId(List<Map<String, String>> list, int count, IPageCache pageCache) {
        // Ids cycle through 1..1000: the cached value is reduced modulo MAX_SIZE before adding
        // one, so a cached 999 gives 1000 and a cached 1000 gives 1. An absent or empty cache
        // entry starts from 0, so the first id is 1.
        String nextNode = pageCache.get(NEXT_NODE_ID);
        if (HRStringUtils.isEmpty(nextNode)) {
            nextNode = "0";
        }
        // 先获取存储的值，然后对其取余获取下一个节点值
        int id = Integer.parseInt(nextNode);
        id = id % MAX_SIZE + 1;
        // 统计某个值是否存在于list中
        while (isExistsTreeNode(id, list) && count < MAX_SIZE) {
            // Each taken id moves one step forward. With ids "1" and "2" already in the list and a
            // cached 0, the loop tries 1 and 2 and stops at 3. The count starts from the caller's
            // value, so a caller passing a higher count allows fewer tries.
            id++;
            count++;
        }
        // The candidate is cached even when no free id was found, so the next call continues past
        // it.
        pageCache.put(NEXT_NODE_ID, SerializationUtils.toJsonString(id));
        // 获取了MAX_SIZE个id都没有成功
        if (count >= MAX_SIZE) {
            // "0" signals that the retry budget was used up; it is not a valid node id.
            return "0";
        }

        return String.valueOf(id);
    }

    /**
     * Compares the id as a decimal string against each node's "id" entry, so nodes keyed by other
     * strings never match.
     */
    private static boolean isExistsTreeNode(int id, List<Map<String, String>> list) {
        return list.stream().anyMatch(m -> String.valueOf(id).equals(m.get("id")));
    }

    /**
     * Returns the set of clicked node ids cached under "selectnodes", or a new empty set when the
     * entry is missing or cannot be parsed.
     */
    public static Set<String> getAllClickNode(IPageCache pageCache) {
        try {
            Set<String> cast = HRJSONUtils.cast(pageCache.get("selectnodes"), Set.class);
            if (cast != null) {
                return cast;
            }
        } catch (Exception e) {
            logger.error("HRJSONUtils cast json error", e);
        }
        return new HashSet<>();
    }

    /**
     * Builds the label shown for a group: the name, an asterisk when isMustInput is non-empty and
     * not "false", then the count in parentheses. For example, ("Base", 3, "true") gives "Base*
     * (3)" and ("Base", 3, "false") gives "Base (3)".
     */
    public static String packNodeName(String groupName, long size, String isMustInput) {
        boolean flag = HRStringUtils.isEmpty(groupName) || HRStringUtils.isEmpty(isMustInput)
            || "false".equals(isMustInput);

        StringBuilder stringBuilder = new StringBuilder(groupName);
        if (!flag) {
            stringBuilder.append(ASTERISK);
        }
        stringBuilder.append(" (").append(size).append(")");

        return stringBuilder.toString();
    }

    /**
     * Keys of map are field names read from the entry object; values are the names used in the
     * result. Pairs with a null key or value are skipped. Reference fields contribute the id of
     * the referenced object, and other fields contribute their string value with whitespace
     * trimmed.
     */
    public static Map<String, String> changeEntryToMap(DynamicObject dynamicObject, Map<String, String> map) {
        if (dynamicObject == null || map == null) {
            return new HashMap<>(0);
        }
        Map<String, String> resultMap = new HashMap<>(map.size());
        Set<Map.Entry<String, String>> entrySet = map.entrySet();
        // 循环对应的MAP
        for (Map.Entry<String, String> entry : entrySet) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key == null || value == null) {
                continue;
            }
            String tmp;
            Object object = dynamicObject.get(key);
            if (object instanceof DynamicObject) {
                DynamicObject dy = (DynamicObject) object;
                tmp = dy.getString("id");
            } else {
                tmp = dynamicObject.getString(key);
                if (tmp != null) {
                    tmp = tmp.trim();
                }
            }
            resultMap.put(value, tmp);
        }
        return resultMap;
    }

    /**
     * 将查询的数据转化为list+map形式
     *
     * @param collection
     * @param keyMap
     * @return
     */
    public static List<Map<String, String>> getEntryList(DynamicObjectCollection collection,
        Map<String, String> keyMap) {
        // Converts each row of the collection with changeEntryToMap, keeping row order; a null
        // collection or key map gives an empty list.
        if (collection == null || keyMap == null) {
            return new ArrayList<>(0);
        }
        int size = collection.size();
        List<Map<String, String>> resultList = new ArrayList<>(collection.size());
        for (int i = 0; i < size; i++) {
            // 遍历获取对象
            DynamicObject dynamicObject = collection.get(i);
            Map<String, String> map = changeEntryToMap(dynamicObject, keyMap);
            resultList.add(map);
        }
        return resultList;
    }

    // 根节点：全部信息组
    public static TreeNode getRootNode() {
        // Root of the tree built from a fixed id shared with getRootMap and getAllNodeIds; its
        // parent id is empty and it is created expanded.
        String text =
            ResManager.loadKDString("全部信息组", "templateTree_0", "hr-heo-formplugin");
        return new TreeNode("", "8609760E-EF83-4775-A9FF", text, true, null);
    }

    // 根节点：全部信息组
    public static Map<String, String> getRootMap() {
        // Same root as getRootNode in map form, so it can be stored and grouped with the other
        // node maps.
        String text =
            ResManager.loadKDString("全部信息组", "templateTree_0", "hr-heo-formplugin");
        Map<String, String> resultMap = new HashMap<>(3);
        resultMap.put("id", "8609760E-EF83-4775-A9FF");
        resultMap.put("parentid", "");
        resultMap.put("name", text);
        return resultMap;
    }

    /**
     * Reads the tree rows from the entry entity, converts them with entryMap, and drops rows whose
     * id is empty.
     */
    public static List<String> getAllNodeIds(String parentNodeId, IDataModel model,
        String entryKey, Map<String, String> entryMap) {
        if (model == null || HRStringUtils.isEmpty(entryKey)) {
            return new ArrayList<>();
        }
        // 弹窗的树形节点
        List<Map<String, String>> treeList =
            getEntryList(model.getEntryEntity(entryKey), entryMap);
        // 排除id为空的节点
        Stream<Map<String, String>> strema =
            treeList.stream().filter(node -> HRStringUtils.isNotEmpty(node.get("id")));
        // 如果不是选择的全部信息组，需要取id或parentid等于所选节点的
        // 1 所有信息组
        // 2 父级+下级信息项
        if (parentNodeId != null && !"8609760E-EF83-4775-A9FF".equals(parentNodeId)) {
            // Keeps the selected node and its direct children only; deeper descendants are not
            // included. A null parentNodeId or the root id leaves every non-empty id in the
            // result.
            strema= strema.filter(node -> parentNodeId.equals(node.get("id"))
                    || parentNodeId.equals(node.get("parentid")));
        }
        // 获取所有的节点值
        return strema.map(node -> node.get("id")).collect(Collectors.toList());

    }

    /**
     * 获取分录所在的index
     * 
     * @param collection
     * @param nodeId
     * @param key
     * @return
     */
    public static Integer getEntryIndex(DynamicObjectCollection collection, String nodeId, String key) {
        // A null collection or no matching row both give -1; the first row whose key field equals
        // nodeId wins.
        if (collection == null) {
            return -1;
        }
        int size = collection.size();

        for (int i = 0; i < size; i++) {
            DynamicObject dynamicObject = collection.get(i);
            String id = dynamicObject.getString(key);
            if (HRStringUtils.equals(id, nodeId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 获取节点id与分录索引的映射
     *
     * @param collection
     * @param nodeIds
     * @param key
     * @return
     */
    public static Map<String, Integer> getNodeMapping(DynamicObjectCollection collection, List<String> nodeIds,
        String key) {
        // Each id is looked up with a linear scan, so the cost is the number of ids times the
        // collection size; ids with no matching row are left out of the map.
        if (collection == null || nodeIds == null) {
            return new HashMap<>(0);
        }
        Map<String, Integer> map = new HashMap<>(nodeIds.size());
        for (String id : nodeIds) {
            Integer index = getEntryIndex(collection, id, key);
            if (-1 == index) {
                continue;
            }
            map.put(id, index);
        }
        return map;
    }

    /**
     * 排除已选数据并按关键字过滤
     *
     * @param allList 全部数据
     * @param fliterList 排除list
     * @param search 搜索内容
     * @param searchKey 搜索匹配的字段
     * @param fliterKey 排除匹配的字段
     * @return
     */
    public static List<Map<String, String>> getFilterList(List<Map<String, String>> allList,List<Map<String, String>> fliterList,
                                                          String search,String searchKey,String fliterKey) {
        if (allList == null) {
            return new ArrayList<>();
        }
        // With no search key the full list comes back unchanged and unfiltered, without removing
        // excluded rows.
        if (HRStringUtils.isEmpty(searchKey)) {
            return allList;
        }
        // First removes rows whose fliterKey value appears in fliterList, then, only for a
        // non-empty search, keeps rows whose searchKey value contains the trimmed search text.
        Stream<Map<String, String>> stream = allList.stream().filter(node -> fliterRight(fliterList, node,fliterKey));

        if(HRStringUtils.isNotEmpty(search)){
            stream=stream.filter(node -> isMatch(node, search.trim(), searchKey));
        }
        return stream.collect(Collectors.toList());
    }

    /**
     * 是否保留（不在排除list中）
     * @param selectList 排除的list
     * @param map
     * @param matchKey 匹配的字段
     * @return
     */
    private  static boolean fliterRight(List<Map<String, String>> selectList, Map<String, String> map,String matchKey ) {
        // A null exclusion list keeps every row; a null row or an empty value under matchKey drops
        // the row.
        if(selectList==null){
            return true;
        }
        // 需要判断下值
        if(map==null){
            return false;
        }
        // 当前值
        String currentVaule = map.get(matchKey);
        if(HRStringUtils.isEmpty(currentVaule)){
            return false;
        }
        for (Map<String, String> tmp : selectList) {
            // 存在传空的操作
            if(tmp==null){
                continue;
            }
            String value = tmp.get(matchKey);
            // Any exclusion row with the same value under matchKey drops the current row; null
            // exclusion rows are ignored.
            if (HRStringUtils.equals(currentVaule, value)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isMatch(Map<String, String> map, String match,String matchKey) {
        String currentVaule = map.get(matchKey);
        if(HRStringUtils.isEmpty(currentVaule)){
            return false;
        }
        // Case-sensitive substring test; rows with an empty value never match.
        return currentVaule.contains(match);
    }
}

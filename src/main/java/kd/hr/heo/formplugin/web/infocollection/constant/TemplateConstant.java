/*
 * Holds the field names, custom-parameter keys and cache keys used by the template and node-tree
 * plugins. It also holds two read-only lookup maps that turn operation-data field names into the
 * names used by the template entry and by its display sub-entry. Both maps are built once in
 * static blocks and wrapped as unmodifiable, so any put into them at runtime throws
 * UnsupportedOperationException.
 */
package kd.hr.heo.formplugin.web.infocollection.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TemplateConstant {

    public static final String HR_HRO_FORMPLUGIN = "hr-heo-formplugin";
    public static final String KEY_NAME = "name";
    public static final String KEY_ANCHORPAGE = "anchorpage";
    /**
     * 子页面entry
     */
    public static final String KEY_ANCHORPAGE_ID = "anchorpage.id";

    /**
     * 子页面字段
     */
    public static final String PARAMS = "params";

    /**
     * 模版子页面字段id
     */
    public static final String ID = "id";

    /**
     * 模版子页面字段parentid
     */
    public static final String PARENTID = "parentid";

    /**
     * 操作数据，节点树节点ID
     */
    public static final String NODE_ID = "nodeid";

    /**
     * 显示数据，节点树节点ID
     */
    public static final String SHOW_NODE_ID = "shownodeid";

    /**
     * 操作数据，子组节点ID
     */
    public static final String SUB_ROW_ID = "subrowid";

    /**
     * 操作数据，节点树节点名称
     */
    public static final String NODE_NAME = "nodename";

    /**
     * 模版子页面字段ismustinput
     */
    public static final String IS_MUST_INPUT = "ismustinput";

    public static final String KEY_FALSE = "false";

    public static final String TREE_LIST = "treeList";

    public static final String ALL_OPTIONAL_NODE = "allOptionalNode";

    public static final String EMPTY = "";

    public static final String SELECT_NODES = "selectnodes";

    public static final String ALL_OPTIONAL_FIELD = "allOptionalField";

    public static final String ALL_HOT_TABLE_FIELD = "allHotTableField";

    public static final String TREE_NODE_ID = "treeNodeId";

    /**
     * Fixed identifier of the tree's root node, kept as a literal so that every plugin comparing
     * against it uses the same string.
     */
    public static final String ROOT_NODE_ID = "8609760E-EF83-4775-A9FF";

    public static final String KEY_FIELD = "field";


    public static final String KEY_DISPLAY_FIELD = "displayfield";

    public static final String CURRENT_NODE = "currentNode";

    public static final String KEY_REMARK = "remark";

    public static final String KEY_LABLE = "lable";

    public static final String KEY_CACHE_PAGE_ID = "parentPageId";

    public static final String KEY_IS_PRIMARY_NODE = "isPrimaryCode";


    /**
     * Maps operation-data keys to template entry field names. For example, nodename maps to name
     * and anchorpage.id maps to the plain anchorpage field, while parentid and ismustinput keep
     * their own names.
     */
    public static final Map<String, String > ENTRY_MAP;
    static{
        final Map<String, String> fieldMap = new HashMap<>();
        fieldMap.put("nodeid","id");
        fieldMap.put("parentid","parentid");
        fieldMap.put("nodename","name");
        fieldMap.put("ismustinput","ismustinput");
        fieldMap.put("anchorpage.id","anchorpage");
        ENTRY_MAP = Collections.unmodifiableMap(fieldMap);
    }

    /**
     * Maps sub-page field keys to their display-entry counterparts by adding a display prefix, so
     * remark becomes displayremark. The dotted key field.ismustinput is the exception and maps to
     * displaychangeflag.
     */
    public static final Map<String, String > SUB_ENTRY_MAP;
    static{
        final Map<String, String> fieldMap = new HashMap<>();
        fieldMap.put("field","displayfield");
        fieldMap.put("isneed","displayisneed");
        fieldMap.put("alias","displayalias");
        fieldMap.put("remark","displayremark");
        fieldMap.put("lable","displaylable");
        fieldMap.put("field.ismustinput","displaychangeflag");
        SUB_ENTRY_MAP = Collections.unmodifiableMap(fieldMap);
    }


    public static final String KEY_CURRENT_NODE_FIELDS = "currenNodeFields";

    public static final String KEY_CACHE_SUBGROUP_NAME = "subGroupNameCache";



}

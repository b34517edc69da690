/*
 * Adds runtime-only fields to a form's main entity type by copying property kinds from a base
 * page's entity. Callers pass a field list of maps keyed "field" and "alias"; each field found on
 * the base entity is recorded in the page cache and registered again on the main type, with the
 * alias as its display name. Base data and city fields get a reference property plus a long "_id"
 * companion, multi-select base data gets a collection with its own item type, multilingual text
 * gets a main property and a locale text property, and the other listed kinds get a new property
 * of the same class. Every added property is marked to skip database mapping. A shared null check
 * makes each entry point return silently.
 */
package kd.hr.heo.formplugin.web.infocollection.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class DynamicPanelUtils {

    /**
     * Holds only static helpers, so instances are never needed.
     */
    private DynamicPanelUtils() {}

    /**
     * 按页面标识生成空的动态对象
     *
     * @param pages 页面标识
     * @return java.util.Map<java.lang.String,kd.bos.dataentity.entity.DynamicObject>
     */
    public static Map<String, DynamicObject> dynamicPanelInit(String[] pages) {
        // A null array gives an empty mutable map, not null, so callers can iterate without
        // checking.
        if (pages == null) {
            return new HashMap<>();
        }
        Map<String, DynamicObject> result = new HashMap<>(pages.length);
        for (int i = 0, size = pages.length; i < size; i++) {
            // Null or empty identifiers are skipped, and a repeated identifier replaces the
            // earlier entry; for example {"a", "", "a"} gives one entry, keyed "a".
            if (!HRStringUtils.isEmpty(pages[i])) {
                // The helper is bound to this page's entity, so the empty object it creates has
                // that page's data type.
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pages[i]);
                DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject(pages[i]);
                result.put(pages[i], dynamicObject);
            }
        }
        return result;
    }

    public static void registDynamicProps(MainEntityType mainType, Map<String, List<String>> pageFieldMap, Map<String, DynamicObject> dynamicObjectMap) {

        // Returns without work if the type or either map is null.
        if (isNullExists(mainType, pageFieldMap, dynamicObjectMap)) {
            return;
        }
        for (Map.Entry<String, List<String>> entry : pageFieldMap.entrySet()) {
            String page = entry.getKey();

            if (HRStringUtils.isEmpty(page)) {
            }
        }
    }

    /**
     * 按基础页面的属性注册动态字段
     *
     * @param mainType   主类型
     * @param pageMap    页面信息
     * @param fieldList  字段集合
     * @param iPageCache 页面缓存
     */
    public static void registDynamicProps(MainEntityType mainType, Map<String, String> pageMap,List<Map<String, String>> fieldList, IPageCache iPageCache) {
        // Returns early when the main type, the cache or the field list is null.
        if (isNullExists(mainType, iPageCache, fieldList)) {
            return;
        }

        // The "basepage" value names the entity whose properties act as templates; without it
        // nothing is registered.
        String basePage = pageMap.get("basepage");
        if (HRStringUtils.isEmpty(basePage)) {
            return;
        }
        // The new object holds no data of interest; it is only used to reach the base page's
        // property collection.
        DynamicObject dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType(basePage));
        registDynamicProps(mainType, fieldList, dynamicObject, iPageCache);

    }

    /**
     * getIdsByParentId
     *
     * @param pageList 页面集合
     * @param nodeId   子节点ID
     * @return java.util.List<java.lang.String>
     */
    private static List<String> getIdsByParentId(List<Map<String, String>> pageList, String nodeId) {
        // Gives the given node's id plus the ids of its direct children, in list order; for nodes
        // A, B (parent A) and C (parent B), asking for A returns [A, B], and C is left out because
        // only the direct parent is matched.
        if (HRStringUtils.isEmpty(nodeId) || pageList == null) {
            return new ArrayList<>();
        }
        return pageList.stream()
                .filter(Objects::nonNull)
                .filter(page -> nodeId.equals(page.get("nodeid")) || nodeId.equals(page.get("parentid")))
                .map(page -> page.get("nodeid"))
                .collect(Collectors.toList());
    }

    /**
     * 按字段类型向主类型注册对应的动态属性
     *
     * @param mainType      主类型
     * @param fieldList     字段集合
     * @param dynamicObject 基础页面的动态对象
     * @param iPageCache    页面缓存
     */
    public static void registDynamicProps(MainEntityType mainType, List<Map<String, String>> fieldList, DynamicObject dynamicObject, IPageCache iPageCache) {

        if (isNullExists(mainType, fieldList, dynamicObject)) {
            return;
        }

        for (Map<String, String> map : fieldList) {
            String fieldName = map.get("field");
            String displayName = map.get("alias");
            // Looks the field up by name on the base entity; a name missing there gives null and
            // the entry is skipped below.
            IDataEntityProperty entityProperty = dynamicObject.getDataEntityType().getProperties().get(fieldName);

            if (entityProperty == null) {
                continue;
            }
            // The switch matches on the simple class name, so a property class whose name is not
            // listed below reaches the default and adds nothing to the main type.
            String className = entityProperty.getClass().getSimpleName();
            //放入缓存
            TemplatePreviewUtils.addFieldToCache(iPageCache, "fieldProp", className, fieldName);
            switch (className) {
                // With no break here, base data and city fields share the same handler.
                case "BasedataProp":
                    //基础资料
                case "CityProp":
                    //城市
                    addBasedataProp(mainType, fieldName, entityProperty, displayName);
                    break;
                case "MulBasedataProp":
                    //多选基础资料
                    addMulBasedataProp(mainType, fieldName, entityProperty, displayName);
                    break;
                case "TextProp":
                    addFieldProp(mainType, fieldName, entityProperty, new TextProp(), displayName);
                    break;
                case "LongProp":
                    addFieldProp(mainType, fieldName, entityProperty, new LongProp(), displayName);
                    break;
                case "BigIntProp":
                    addFieldProp(mainType, fieldName, entityProperty, new BigIntProp(), displayName);
                    break;
                case "DecimalProp":
                    addFieldProp(mainType, fieldName, entityProperty, new DecimalProp(), displayName);
                    break;
                case "DateProp":
                    addFieldProp(mainType, fieldName, entityProperty, new DateProp(), displayName);
                    break;
                case "BooleanProp":
                    addFieldProp(mainType, fieldName, entityProperty, new BooleanProp(), displayName);
                    break;
                case "ComboProp":
                    addFieldProp(mainType, fieldName, entityProperty, new ComboProp(), displayName);
                    break;
                //int型
                case "IntegerProp":
                    addFieldProp(mainType, fieldName, entityProperty, new IntegerProp(), displayName);
                    break;
                //多语
                case "MuliLangTextProp":
                    addMutilLangTextProp(mainType, fieldName, entityProperty, displayName);
                    break;
                //行政区域
                case "AdminDivisionProp":
                    addFieldProp(mainType, fieldName, entityProperty, new AdminDivisionProp(), displayName);
                    break;
                //图片
                case "PictureProp":
                    addFieldProp(mainType, fieldName, entityProperty, new PictureProp(), displayName);
                    break;
                // Any other kind is left unregistered.
                default:
            }

        }
    }

    /**
     * Registers a reference property named fieldName pointing at the source's base entity, then a
     * long property named fieldName plus "_id"; for field "dept" the main type gains "dept" and
     * "dept_id".
     */
    public static void addBasedataProp(MainEntityType mainType, String fieldName, IDataEntityProperty entityProperty, String displayName) {
        if (isNullExists(mainType, fieldName, entityProperty)) {
            return;
        }
        BasedataProp entityProp = (BasedataProp) entityProperty;
        // The referenced entity's type comes from the metadata cache and must be a main entity
        // type for this cast to succeed.
        MainEntityType dataEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityProp.getBaseEntityId());
        //基础资料
        BasedataProp basedataProp = new BasedataProp();
        basedataProp.setName(fieldName);
        basedataProp.setComplexType(dataEntityType);
        basedataProp.setBaseEntityId(entityProp.getBaseEntityId());
        basedataProp.setRefIdProp(dataEntityType.getProperty("id"));
        basedataProp.setRefIdPropName(entityProp.getRefIdPropName());
        basedataProp.setDisplayName(new LocaleString(displayName));
        // Marked to skip database mapping so the field exists only on the in-memory type.
        basedataProp.setDbIgnore(true);
        basedataProp.setAlias("");
        basedataProp.setRefIdProp(entityProp.getRefIdProp());
        mainType.registerComplexProperty(basedataProp);
        //id字段
        LongProp idProp = new LongProp(true);
        // The companion name is formed by adding "_id" to the field name, and its display name is
        // formed the same way.
        idProp.setName(fieldName + "_id");
        idProp.setDisplayName(new LocaleString(displayName + "_id"));
        idProp.setDbIgnore(true);
        mainType.registerSimpleProperty(idProp);
    }

    /**
     * Builds a collection property named fieldName whose items carry a "pkid", the source's
     * referenced base property and a long "fbasedataid_id".
     */
    public static void addMulBasedataProp(MainEntityType mainType, String fieldName, IDataEntityProperty entityProperty, String displayName) {
        if (isNullExists(mainType, fieldName, entityProperty)) {
            return;
        }
        MulBasedataProp entityProp = (MulBasedataProp) entityProperty;
        //多选基础资料
        MulBasedataProp mulBasedataProp = new MulBasedataProp();
        mulBasedataProp.setName(fieldName);
        mulBasedataProp.setBaseEntityId(entityProp.getBaseEntityId());
        mulBasedataProp.setDisplayProp(fieldName);
        mulBasedataProp.setLookupProp(fieldName);
        mulBasedataProp.setItemType(entityProp.getComplexType());
        mulBasedataProp.setDisplayName(new LocaleString(displayName));
        mulBasedataProp.setDbIgnore(true);

        //设置pkid属性
        DynamicSimpleProperty pkidPro = new DynamicSimpleProperty("pkid", Long.class, null);

        // This item type, named after the field, replaces the one taken from the source property
        // just above.
        MainEntityType newtype = new MainEntityType();
        newtype.setName(fieldName);
        newtype.registerSimpleProperty(pkidPro);
        newtype.registerComplexProperty((DynamicComplexProperty) entityProp.getRefBaseProp());
        mulBasedataProp.setItemType(newtype);

        // The long id is added to the item type, not to the main type.
        addFieldProp(newtype, "fbasedataid_id", entityProperty, new LongProp(), displayName);

        // The collection is registered last, after its item type has all its properties.
        mainType.registerCollectionProperty(mulBasedataProp);
    }

    /**
     * Accepts any dynamic object type so the same steps serve the main type, collection item types
     * and locale types.
     */
    public static void addFieldProp(DynamicObjectType mainType, String fieldName, IDataEntityProperty entityProperty, FieldProp fieldProp, String displayName) {
        // Returns without change if any of the four values is null; the display name is not
        // checked.
        if (isNullExists(mainType, fieldName, entityProperty, fieldProp)) {
            return;
        }
        fieldProp.setName(fieldName);
        fieldProp.setDisplayName(new LocaleString(displayName));
        //设置是否允许表字段映射，true表示不映射数据库字段，可以设置其他非db字段
        fieldProp.setDbIgnore(true);
        //注册属性
        mainType.registerSimpleProperty(fieldProp);
    }

    /**
     * addMutilLangTextProp
     *
     * @param mainType       主类型
     * @param fieldName      属性名称
     * @param entityProperty 属性字段
     * @param displayName    展示名称
     */
    public static void addMutilLangTextProp(DynamicObjectType mainType, String fieldName, IDataEntityProperty entityProperty, String displayName) {
        // Only the type and source property are checked; the field name and display name may be
        // null.
        if (isNullExists(mainType, entityProperty)) {
            return;
        }
        MuliLangTextProp muliLangTextProp = new MuliLangTextProp();
        // The locale type is the one holding each language's text, created if the main type has
        // none yet.
        DynamicObjectType localeDt = mainType.getOrCreateLocaleType();
        DynamicCollectionProperty localeProp = (DynamicCollectionProperty) mainType.getLocaleProperty();
        TextProp textProp = new TextProp();

        muliLangTextProp.setAlias("");
        textProp.setAlias("");

        addFieldProp(mainType, fieldName, entityProperty, muliLangTextProp, displayName);
        // The same field name is used on the locale type, so each language row stores its text
        // under that name.
        addFieldProp(localeDt, fieldName, entityProperty, textProp, displayName);

        // Links the multilingual property to its per-language text field only after both are
        // registered.
        muliLangTextProp.setLocaleProperty(localeProp, textProp);
    }

    /**
     * 判断参数中是否有空
     *
     * @param args
     * @return true: 存在空; false: 不存在空
     */
    private static boolean isNullExists(Object... args) {
        // Passing a null array directly, instead of separate values, also counts as a null being
        // present.
        if (args == null) {
            return true;
        }
        // Stops at the first null; for example isNullExists(type, null, obj) returns true, while a
        // call with no arguments returns false.
        for (Object arg : args) {
            if (arg == null) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Loads a template's page rows and their field rows and flattens them into string maps using two
 * fixed key maps. It caches both lists as JSON in the page cache, so later calls read the cache
 * instead of querying the template again. It also reads and writes a preview flag in the show
 * parameter's "isPreview" custom parameter, which getPersonId checks. It keeps, under any cache
 * key, a JSON map of type to distinct string values.
 */
package kd.hr.heo.formplugin.web.infocollection.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.infocollection.dataservice.TemplateServiceHelper;

public class TemplatePreviewUtils {
    /**
     * Page-cache keys that hold the JSON lists of page maps and field maps; initCollectInfo uses
     * the same strings as keys in its result.
     */
    public static final String KEY_PAGE_CACHE = "pageCache";
    public static final String KEY_FIELD_CACHE = "fieldCache";
    public static final String KEY_FIELD_PROP = "fieldProp";
    private static final Log logger = LogFactory.getLog(TemplatePreviewUtils.class);
    /**
     * Maps source property paths to output keys for TemplateUtils.getEntryList; dotted paths read
     * properties of the referenced anchorpage, and nodename becomes name.
     */
    private static final Map<String,String> PAGE_MAP = new HashMap<>();
    private static final Map<String,String> FIELD_MAP = new HashMap<>();
    static {
        PAGE_MAP.put("nodeid","nodeid");
        PAGE_MAP.put("parentid","parentid");
        PAGE_MAP.put("nodename","name");
        PAGE_MAP.put("ismustinput","ismustinput");
        PAGE_MAP.put("anchorpage.id","anchorpage");
        PAGE_MAP.put("anchorpage.viewpage","viewpage");
        PAGE_MAP.put("anchorpage.editpage","editpage");
        PAGE_MAP.put("anchorpage.basepage","basepage");
        PAGE_MAP.put("anchorpage.logourl","logourl");
        PAGE_MAP.put("anchorpage.logourlcolor","logourlcolor");

        // Field rows: the row id becomes subid, isneed becomes ismustinput, and field.name becomes
        // name, which packFieldList uses as the alias fallback.
        FIELD_MAP.put("id","subid");
        FIELD_MAP.put("field.id","fieldid");
        FIELD_MAP.put("field.txtfield","field");
        FIELD_MAP.put("field.name","name");
        FIELD_MAP.put("isneed","ismustinput");
        FIELD_MAP.put("alias","alias");
        FIELD_MAP.put("remark","remark");
        FIELD_MAP.put("lable","lable");
    }

    private TemplatePreviewUtils(){

    }
    /**
     * set the param indentify is preview page
     * @param showParameter the form showparameter
     */
    public static void setPagePreview(FormShowParameter showParameter,Object isPreview) {
        if (showParameter == null) {
            return;
        }
        final boolean flag = Boolean.TRUE.equals(isPreview);
        showParameter.setCustomParam("isPreview", flag);
    }

    /**
     * show param is a preview page
     * @param showParameter the page show parameter
     * @return the param show page is preview page
     */
    public static boolean isPreviewPage(FormShowParameter showParameter){
        if(showParameter == null){
            return false;
        }
        Object isPreview = showParameter.getCustomParam("isPreview");
        return Boolean.TRUE.equals(isPreview);
    }

    /**
     * Counts as a cache hit only when both cached lists are non-empty; if either is empty, both
     * are rebuilt from the template and overwritten. A null pageCache is replaced by a PageCache
     * for pageId. If the template is not found, an empty map is returned and the cache is left
     * untouched.
     */
    public static Map<String, List<Map<String, String>>> initCollectInfo(IPageCache pageCache, Long templateId, String pageId) {
        Map<String, List<Map<String, String>>> map = new HashMap<>(2);
        if(pageCache == null){
            pageCache = new PageCache(pageId);
        }
        List<Map<String, String>> pageList = TemplateUtils.getDatatFromCache(pageCache,KEY_PAGE_CACHE);
        List<Map<String, String>> fileList = TemplateUtils.getDatatFromCache(pageCache,KEY_FIELD_CACHE);
        if(!pageList.isEmpty() && !fileList.isEmpty()){
            map.put("pageCache",pageList);
            map.put("fieldCache",fileList);
            return map;
        }
        DynamicObjectCollection collection = getPageCollection(templateId);
        if(collection == null){
            return new HashMap<>(0);
        }
        // Page maps come only from top-level entry rows; field maps come from each row's
        // subentryentity.
        pageList = TemplateUtils.getEntryList(collection,PAGE_MAP);
        fileList = new ArrayList<>();
        for(DynamicObject objec : collection){
            DynamicObjectCollection subCollecton = objec.getDynamicObjectCollection("subentryentity");
            // Every field row is tagged with the nodeid and parentid of its page row, so fields can
            // later be grouped by page and a page's checks reach its sub-pages' fields.
            List<Map<String, String>> fields = packFieldList(subCollecton,objec.getString("nodeid"));
            fields.forEach(a -> a.put("parentid", objec.getString("parentid")));
            fileList.addAll(fields);
        }
        map.put("pageCache",pageList);
        map.put("fieldCache",fileList);
        // The cache is written only after both lists are complete, then initMustInputMap records
        // the image-input flags from the same page list.
        pageCache.put(KEY_PAGE_CACHE, SerializationUtils.toJsonString(pageList));
        pageCache.put(KEY_FIELD_CACHE, SerializationUtils.toJsonString(fileList));
        //设置需要录入图片是否展示状态
        initMustInputMap(pageCache,pageList);
        return map;
    }

    private static DynamicObjectCollection getPageCollection(Long templateId){
        DynamicObject dynamicObject = TemplateServiceHelper.queryTemplate(templateId);
        if(dynamicObject == null){
            return null;
        }
        return dynamicObject.getDynamicObjectCollection("entryentity");
    }

    /**
     * A null sub-collection gives an empty list. Each map is tagged with nodeId, and an empty
     * alias falls back to name, e.g. alias "" with name "Mobile" becomes alias "Mobile".
     */
    private static List<Map<String, String>> packFieldList(DynamicObjectCollection collection,String nodeId){
        if(collection == null){
            return new ArrayList<>();
        }
        List<Map<String, String>> list = TemplateUtils.getEntryList(collection,FIELD_MAP);
        list.forEach((Map<String, String> a)->{
            a.put("nodeid",nodeId);
            String alias = a.get("alias");
            if(HRStringUtils.isEmpty(alias)){
                a.put("alias",a.get("name"));
            }
        });
        return list;
    }
    /**
     * Each page row whose parentid equals the fixed constant gets the entry "inputimage"+nodeid
     * mapped to true. Node "N1" gives key "inputimageN1". The map is written under "isHaddenInput"
     * even when empty.
     */
    private static void initMustInputMap(IPageCache pageCache,List<Map<String, String>> pageList){
        if(pageList == null){
            return;
        }
        final Map<String,Boolean> haddenMap = new HashMap<>();
        for (Map<String,String> map : pageList) {
            if(map == null){
                continue;
            }
            String parentId = map.get("parentid");
            if("8609760E-EF83-4775-A9FF".equals(parentId)){
                String key = "inputimage"+map.get("nodeid");
                haddenMap.put(key,Boolean.TRUE);
            }
        }
        pageCache.put("isHaddenInput", SerializationUtils.toJsonString(haddenMap));
    }

    /**
     * Keeps under key a JSON map of type to list of values. A value already in the list is skipped
     * and the cache is not rewritten. If the stored JSON cannot be cast, the error is logged and
     * an empty map is used, so the next write replaces the old content.
     */
    public static void addFieldToCache(IPageCache pageCache,String key,String type,String value){
        if(HRStringUtils.isEmpty(key) || pageCache == null || type == null){
            return;
        }
        Map<String,List<String>> map = null;
        try{
            String tmp = pageCache.get(key);
            if(tmp == null){
                map = new HashMap<>();
            }else{
                map = (Map<String,List<String>>)HRJSONUtils.
                        cast(pageCache.get(key), Map.class);
            }
        }catch(Exception e){
            logger.error("HRJSONUtils cast json error",e);
        }
        if(map == null){
            map = new HashMap<>();
        }
        List<String> list = map.get(type);
        if(list == null){
            list = new ArrayList<>();
        }
        if(!list.contains(value)){
            list.add(value);
            map.put(type,list);
            pageCache.put(key, SerializationUtils.toJsonString(map));
        }
    }

    /**
     * A missing entry, a failed cast or a null pageCache (its NullPointerException is caught) is
     * logged where thrown and yields an empty map.
     */
    public static Map<String,List<String>> getFieldFromCache(IPageCache pageCache,String key){
        try{
            final Map<String,List<String>> map = (Map<String,List<String>>)HRJSONUtils.cast(pageCache.get(key), Map.class);
            if(map != null){
                return map;
            }
        }catch(Exception e){
            logger.error("HRJSONUtils cast json error",e);
        }
        return new HashMap<>(0);
    }

    /**
     * A preview page returns the fixed value 1000 without reading "id"; otherwise the "id" custom
     * parameter is used, and 0 is returned when it is missing.
     */
    public static Long getPersonId(FormShowParameter formShowParameter){
        if(isPreviewPage(formShowParameter)){
            return 1000L;
        }
        Long personId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("id"));
        if(personId == null){
            return 0L;
        }
        return personId;
    }

}

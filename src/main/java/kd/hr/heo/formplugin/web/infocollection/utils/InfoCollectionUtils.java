/*
 * Helpers for the onboarding information-collection pages: they work out which page anchors count
 * as filled, show or hide the mandatory-input marker images on the outer page, open sub-forms
 * inside containers, fill model fields and remove collected images. Anchor-page configuration rows
 * are read once per view and kept as a JSON list in the page cache, while each enrollee's HR
 * business unit and onboarding type are kept in an app cache scoped by form id.
 * getCheckDataByPageKey ties these together: it builds validation parameters from the app cache,
 * validates the page, then merges in pages the user ticked as done in heo_otherinfo unless the
 * anchor config marks them mandatory.
 */
package kd.hr.heo.formplugin.web.infocollection.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.basedata.EnrollPersonInfoServiceHelper;
import kd.hr.heo.business.factory.PreEntryValidateFactory;
import kd.hr.heo.business.file.dataservice.PreEntryFileDataServiceHelper;
import kd.hr.heo.business.infocollection.AnchorRelatePageServiceHelper;
import kd.hr.heo.business.validate.service.IPreEntryValidateService;
import kd.hr.heo.business.view.colltemplate.RightAnchorView;
import kd.hr.heo.common.exception.HEOValidateException;
import kd.hr.hpbs.business.infocollection.InfoCollBankCardHelper;
import kd.hr.hpbs.business.infocollection.InfoCollDemissionCertificateHelper;
import kd.hr.hpbs.business.infocollection.InfoCollEducationHelper;

public class InfoCollectionUtils {
    private InfoCollectionUtils() {
    }

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(InfoCollectionUtils.class);
    /**
     * Map key shared by the app-cache entry and the validation parameters for the onboarding type
     * id.
     */
    private static final String TYPE_ID= "typeId";

    /**
     * Prefix of the marker flex panel keys; a page sequence or node id is appended to it, so "3"
     * gives inputimageflex3.
     */
    private static final String INPUT_IMAGE_FLEX = "inputimageflex";
    /**
     * Prefix of the marker image keys and of the keys in the isHaddenInput map, completed the same
     * way as the flex panel prefix.
     */
    private static final String KEY_INPUTIMAGE = "inputimage";
    /**
     * 入转调-信息采集页面标识
     */
    private static final String PAGE_NAME="heo_infocollection";

    /**
     * Page-cache key under which getAnchorRelateFromCache keeps the anchor-page rows as a JSON
     * list of maps.
     */
    private static final String PAGE_CACHE="pageCacheKey";

    /**
     * pageCache中存储的字段
     */
    private static final String PAGE_CACHE_FIELD= "id,basepage,viewpage,editpage,pageseq,id,number,name,status,enable,ismustinput,pagenumber,logourl,logourlcolor";

    /**
     * Columns checked, in this order, when matching a page id against an anchor row in
     * ispageExists.
     */
    private static final String[] MATCH_PAGE= new String[]{"editpage","viewpage","basepage"};

    /**
     * 获取根据页面锚点校验是否通过
     *
     * @param pageKey          当前页面编码
     * @param onbrdId          入职id
     * @param view             formview
     * @return 校验结果
     */
    public static Map<String, Object> getCheckDataByPageKey(String pageKey, Long onbrdId, IFormView view) {
        // 获取人员业务单元与入职类型缓存
        Map<String, Object> pageCache = getEnrollPageCache(onbrdId,view);
        // Both ids are stored as strings by getEnrollPageCache, so they are parsed back into Long
        // here.
        Long hubuId=Long.valueOf((String)pageCache.get("org"));
        Long enrollTypeId=Long.valueOf((String)pageCache.get(TYPE_ID));
        // 获取人员信息
        Map<String, Object> params = new HashMap<>();
        // 设置必传参数
        params.put("org", hubuId);// 人员人事业务单元
        params.put(TYPE_ID, enrollTypeId); // 人员入职类型:应届生、初入职
        params.put("personId", onbrdId);// 人员id
        params.put("segment", "collection"); // 采集配置
        // 获取页面参数
        Map<String, Object> dataMap = PreEntryFileDataServiceHelper.collectionPageDataMap(pageKey,onbrdId);
        // The collected field values of this page for the enrollee are what the validation service
        // checks.
        params.put("dataMap", dataMap);
        logger.info("校验数据包dataMap ==============" + dataMap);
        IPreEntryValidateService preEntryValidateService = PreEntryValidateFactory.getPreEntryValidateService();
        // 分页校验
        Map<String, Object> handleCheckResult = null;
        // A validation exception is only logged, which leaves handleCheckResult null; getUnionMap
        // then starts from an empty map, so the result holds only the pages the user ticked.
        try {
            handleCheckResult = preEntryValidateService.getNewEntryCheckResultByPage(params);
            logger.info("校验数据包结果handleCheckResult ==============" + handleCheckResult);
        } catch (HEOValidateException e) {
            logger.error(e.getMessage());
        }
        //获取校验节点配置
        DynamicObject[] pageConfig = getAnchorRelateFromCache(pageKey,view);
        // 合并非必录页面的勾选结果
        return getUnionMap(handleCheckResult,getNotMandatoryInputCache(onbrdId),pageConfig);
    }

    /**
     * Reads the heo_otherinfo rows of the enrollee and returns a map from pagecode to true,
     * holding only rows whose checkstatus is true; an empty or null query result gives an empty
     * map.
     */
    private static Map<String, Boolean> getNotMandatoryInputCache(Long onbrdId){
        // 查询已勾选的页面
        IHRBaseDao baseDao = HRBaseDaoFactory.getInstance("heo_otherinfo");
        QFilter selFilter = new QFilter("onbrdid", "=", onbrdId);
        DynamicObject[] objects= baseDao.query("pagecode,checkstatus",selFilter);
        baseDao.update(objects);
        if(objects==null || objects.length==0){
            return new HashMap<>(0);
        }
        return Stream.of(objects).filter(a->a!=null&& a.getBoolean("checkstatus"))
                .collect(Collectors.toMap(a->a.getString("pagecode"),a->a.getBoolean("checkstatus")));
    }

    /**
     * Mutates and returns hiddenMap: for every page the user ticked whose ismustinput is not the
     * string "true", the marker key of its node is set to false. Example: nodeid "5", editpage "p"
     * ticked, ismustinput "false" puts inputimage5 -> false.
     */
    public static Map<String, Boolean> getMustUnionCheckBoxMap(Long onbrdId,List<Map<String, String>> pageList,Map<String, Boolean> hiddenMap){
        Map<String, Boolean> otherMap  =getNotMandatoryInputCache(onbrdId);
        for (Map<String, String> pagaMap : pageList) {
            String key=pagaMap.get("editpage");
            boolean flag=Boolean.TRUE.toString().equals(pagaMap.get("ismustinput"));
            // The lookup is by the page's editpage, which is the pagecode stored in heo_otherinfo.
            if(Boolean.TRUE.equals(otherMap.get(key)) && !flag){
                String checkKey=strAppend(KEY_INPUTIMAGE,pagaMap.get("nodeid"));
                hiddenMap.put(checkKey,Boolean.FALSE);
            }
        }
        return hiddenMap;
    }

    /**
     * Adds each ticked page to baseMap with value true unless pageConfig marks it mandatory; a
     * null baseMap becomes a new map and a null appendMap leaves baseMap as is. baseMap itself is
     * changed, so the validation result passed in is modified.
     */
    private static Map<String, Object>  getUnionMap(Map<String, Object> baseMap,Map<String, Boolean> appendMap,DynamicObject[] pageConfig){
        if(baseMap==null){
            baseMap=new HashMap<>(10);
        }
        if(appendMap==null){
            return baseMap;
        }
        for (Map.Entry<String, Boolean> entry : appendMap.entrySet()) {
            Boolean flag=entry.getValue();
            // Example: appendMap {p1=true}, and the config row for p1 has ismustinput "0", so
            // baseMap gets p1 -> true; with "1" the validation result for p1 is kept.
            if(Boolean.TRUE.equals(flag) && !pageIsMustInput(entry.getKey(), pageConfig)){
                baseMap.put(entry.getKey(),true);
            }
        }
        return baseMap;
    }

    /**
     * True only when a non-null config row has editpage equal to key and its ismustinput is
     * exactly the string "1"; empty input or an empty key gives false.
     */
    private static boolean pageIsMustInput(String key, DynamicObject[] pageConfig) {
        if(pageConfig==null || pageConfig.length==0 || HRStringUtils.isEmpty(key)){
            return false;
        }
        return Stream.of(pageConfig).filter(Objects::nonNull).filter(a->key.equals(a.getString("editpage")))
                .anyMatch(a-> "1".equals(a.getString("ismustinput")));
    }

    /**
     * Returns the per-enrollee map holding the HR business unit ("org") and onboarding type
     * (typeId) ids as strings, loading the person record only when "org" is not cached yet. An
     * empty map, not stored anywhere, is returned when the id or view is empty.
     */
    private static Map<String, Object> getEnrollPageCache(Long onbrdId, IFormView view){
        if (HRObjectUtils.isEmpty(onbrdId) || HRObjectUtils.isEmpty(view)) {
            return new HashMap<>();
        }
        FormShowParameter formShowParameter = (FormShowParameter) view.getFormShowParameter();
        // The app cache is scoped by the form id of the view, and entries inside it are keyed by
        // the enrollee id as a string.
        IHRAppCache appCache = HRAppCache.get(formShowParameter.getFormId());
        Map<String, Object> pageCache = appCache.get(String.valueOf(onbrdId), Map.class);
        if (pageCache == null) {
            pageCache = new HashMap<>();
            appCache.put(String.valueOf(onbrdId),pageCache);
        }
        // 查询入职
        Object hrbuId= pageCache.get("org");
        if(hrbuId==null) {
            // 人员信息
            DynamicObject personInfo = EnrollPersonInfoServiceHelper.getPersonInfo(onbrdId);
            DynamicObject hrbu= (DynamicObject)personInfo.get("org");
            DynamicObject onbrdType = (DynamicObject)personInfo.get("onbrdtype");
            pageCache.put("org",hrbu.getString("id"));
            pageCache.put(TYPE_ID,onbrdType.getString("id"));
        }
        // Written back after the fields are filled so that the stored entry holds org and typeId
        // for later calls.
        appCache.put(String.valueOf(onbrdId),pageCache);
        return pageCache;
    }



    /**
     * Locates the anchor row of currentView among the anchor pages of the outermost view, rebuilds
     * that page's marker panel on the outermost view using the row's pageseq, records the flag and
     * saves the map as JSON in the parent page's cache under isHaddenInput.
     */
    public static void modifyInputImageFlex(boolean isHidden, IFormView outermostView, IFormView currentView, Map<String, Boolean> isHaddenInput) {
        DynamicObject dynamicObject=getAnchorRelateByNumber(currentView.getEntityId(),outermostView.getEntityId(),outermostView);
        Integer pageSeq =dynamicObject.getInt("pageseq");
        RightAnchorView rightAnchorView = new RightAnchorView();
        FlexPanelAp imageFlexAp = rightAnchorView.createInputImage(INPUT_IMAGE_FLEX + pageSeq, KEY_INPUTIMAGE + pageSeq, isHidden);
        outermostView.updateControlMetadata(INPUT_IMAGE_FLEX + pageSeq, imageFlexAp.createControl());
        // Pushes the control change made on the outermost view to the client through the current
        // view's form actions.
        currentView.sendFormAction(outermostView);
        isHaddenInput.put(KEY_INPUTIMAGE + pageSeq, isHidden);
        FormShowParameter formShowParameter = (FormShowParameter) currentView.getFormShowParameter();
        PageCache pageCache = new PageCache(formShowParameter.getParentPageId());
        pageCache.put("isHaddenInput", SerializationUtils.toJsonString(isHaddenInput));
    }


    /**
     * Returns a page entry whose viewpage or editpage equals formId, or a new empty map when none
     * matches or the list is null; null entries are skipped.
     */
    public static Map<String, String> getCurrentPageMap(List<Map<String, String>> pageList, String formId){
        if(pageList==null){
            return new HashMap<>(0);
        }
        return pageList.stream().filter(Objects::nonNull)
                .filter(a->HRStringUtils.equals(formId,a.get("viewpage"))||HRStringUtils.equals(formId,a.get("editpage")))
                .findAny().orElseGet(HashMap::new);
    }

    /**
     * Reads the page list stored under "pageCache" in the page cache chosen by getPageCache and
     * picks the entry of this view's form id.
     */
    public static Map<String, String> getCurrentPageMap(IFormView iFormView){
        if(iFormView==null){
            return new HashMap<>(0);
        }
        String formId=iFormView.getFormShowParameter().getFormId();
        IPageCache pageCache=getPageCache(iFormView);
        List<Map<String, String>> pageList=TemplateUtils.getDatatFromCache(pageCache, "pageCache");
        return getCurrentPageMap(pageList,formId);
    }


    /**
     * Variant keyed by the page's nodeid instead of pageseq; it reads the isHaddenInput map from
     * the given page cache, sets the flag, rebuilds the marker panel on outSideView and stores the
     * map back. A null or empty pageMap does nothing, and no form action is sent here.
     */
    public static void modifyInputImageFlex(boolean isHidden, IFormView outSideView, Map<String, String> pageMap,IPageCache pageCache) {
        if(pageMap==null || pageMap.isEmpty()){
            return;
        }
        RightAnchorView rightAnchorView = new RightAnchorView();
        String nodeId=pageMap.get("nodeid");
        String key = KEY_INPUTIMAGE + nodeId;
        Map<String,Boolean> isHaddenMap=getMustInputCache(pageCache, "isHaddenInput");
        isHaddenMap.put(key,isHidden);
        FlexPanelAp imageFlexAp = rightAnchorView.createInputImage(INPUT_IMAGE_FLEX + nodeId, key, isHidden);
        outSideView.updateControlMetadata(INPUT_IMAGE_FLEX + nodeId, imageFlexAp.createControl());
        pageCache.put("isHaddenInput", SerializationUtils.toJsonString(isHaddenMap));
    }


    /**
     * Deserializes a JSON map of String to Boolean stored under key; a null cache, null key,
     * missing entry or IOException during parsing yields an empty map, so callers can always put
     * into the result.
     */
    public static Map<String, Boolean> getMustInputCache(IPageCache pageCache,String key) {
        Map<String,Boolean> result=new HashMap<>();
        if(pageCache==null || key==null){
            return result;
        }
        if(pageCache.get(key)!=null){
            try {
                result= (Map<String, Boolean>) HRJSONUtils.cast(pageCache.get(key),HashMap.class, new Class[]{String.class, Boolean.class});
            } catch (IOException e) {
                logger.error(e);
            }
        }
        return  result;

    }

    /**
     * Fills the edit form from its show parameters: the custom param "id" goes into the person
     * field, and a primary key, when present, loads that bill into the model.
     */
    public static void setEditData(IFormView view) {
        if(view==null){
            return;
        }
        BaseShowParameter showParameter =(BaseShowParameter) view.getFormShowParameter();
        String carrerId = null;
        if(showParameter.getPkId()!=null) {
            carrerId = showParameter.getPkId().toString();
        }
        Object enrollParam = showParameter.getCustomParam("id");
        String enrollId = enrollParam == null ? null : enrollParam.toString();
        if(enrollId!=null){
            // The changed flag is read first and restored afterwards so that setting person alone
            // does not make an untouched form count as modified.
            boolean isChanged = view.getModel().getDataChanged();
            view.getModel().setValue("person",enrollId);
            if(!isChanged){
                view.getModel().setDataChanged(false);
            }
        }
        if(carrerId!=null){
            //单据
            BillModel model = (BillModel) view.getService(IDataModel.class);
            // The primary key is parsed from its string form, so a non-numeric pk throws
            // NumberFormatException.
            model.load(Long.valueOf(carrerId));
        }

    }

    /**
     * Opens formId inside the container targetKey, passing the person id from custom param "id",
     * the person's name read from heo_onbrdbill and the page identifier; when obj is given its
     * primary key is passed so the form opens that record.
     */
    public static void setBasePamaterShow(IFormView view,String targetKey,String formId,DynamicObject obj ){
        BaseShowParameter showParameter =(BaseShowParameter) view.getFormShowParameter();
        //人员id
        Long personId = (Long)showParameter.getCustomParam("id");
        //基础信息页签查询
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("heo_onbrdbill");
        // queryOne reads only the name column of the onboarding bill whose primary key is the
        // person id.
        DynamicObject nameObject = baseServiceHelper.queryOne("name", personId);
        String personName = nameObject.getString("name");

        BaseShowParameter baseShowParameter=new BaseShowParameter();

        //给标签的id赋值
        baseShowParameter.getOpenStyle().setTargetKey(targetKey);
        //设置页面标识
        baseShowParameter.setFormId(formId);
        //设置true才能渲染出来
        baseShowParameter.setSendToClient(true);
        //页面在容器中显示
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        //单据id
        if(obj != null){
            baseShowParameter.setPkId(obj.getPkValue());
        }
        baseShowParameter.setCustomParam("person",personId);
        baseShowParameter.setCustomParam("name",personName);
        baseShowParameter.setCustomParam("pageinfo",PAGE_NAME);
        view.showForm(baseShowParameter);
    }



    /**
     * 根据条件删除对应上传的影像
     */
    public static Boolean removeImage(Long personId,Long pageid,DynamicObject obj){
        // Removal happens only for an existing record whose isretain flag is false; the return
        // value tells whether removal was requested.
        if(obj != null  && !obj.getBoolean("isretain")){
            InfoCollBankCardHelper.removeByPerson(personId, PAGE_NAME, obj.getString("appendix"),pageid);
            return true;
        }
        return false;
    }

    /**
     * The record is looked up under PAGE_NAME, while the attachment and record are removed under
     * the given pageinfo; nothing is removed if the record is missing or marked isretain.
     */
    public static void removeEducationImageByUid(Long personId,String pageinfo,String uid){
        DynamicObject obj = InfoCollEducationHelper.queryByUid(personId, PAGE_NAME, uid);
        if(obj != null && !obj.getBoolean("isretain")){
            AttachmentServiceHelper.remove(pageinfo, personId, uid);
            InfoCollEducationHelper.removeByUid(personId,uid,pageinfo);
        }
    }

    /**
     * Same retention rule as the education variant, applied to bank card images.
     */
    public static void removeBankImageByUid(Long personId,String pageinfo,String uid){
        DynamicObject obj = InfoCollBankCardHelper.queryByUid(personId, PAGE_NAME, uid);
        if(obj != null  && !obj.getBoolean("isretain")){
            AttachmentServiceHelper.remove(pageinfo, personId,uid);
            InfoCollBankCardHelper.removeByUid(personId, uid,pageinfo);
        }
    }
    /**
     * Same retention rule, applied to demission certificate images.
     */
    public static void removeCarrerImageByUid(Long personId,String pageinfo,String uid){
        DynamicObject obj = InfoCollDemissionCertificateHelper.queryByUid(personId, PAGE_NAME, uid);
        if(obj != null  && !obj.getBoolean("isretain")){
            AttachmentServiceHelper.remove(pageinfo, personId,uid);
            InfoCollDemissionCertificateHelper.removeByUid(personId, uid,pageinfo);
        }
    }

    /**
     * Returns true only when obj exists and is not retained, in which case the person's education
     * images for its appendix and page are removed.
     */
    public static Boolean removeEducationImg(Long personId,Long pageid,DynamicObject obj){
        if(obj != null && !obj.getBoolean("isretain")){
            InfoCollEducationHelper.removeByPerson(personId, PAGE_NAME, obj.getString("appendix") ,pageid);
            return true;
        }
        return false;
    }

    /**
     * Returns true only when obj exists and is not retained, in which case the person's demission
     * certificate images for its appendix and page are removed.
     */
    public static boolean removeCarrerImg(Long personId,Long pageid,DynamicObject obj){
        if(obj != null && !obj.getBoolean("isretain")){
            InfoCollDemissionCertificateHelper.removeByPerson(personId, PAGE_NAME, obj.getString("appendix") ,pageid);
            return true;
        }
        return false;
    }

    /**
     * 更新银行卡采集记录的状态
     */
    public static void updateStatus(IFormView view,Long pageid,Long pkId){
        // The person id is taken from the custom param "id" of the current form, then that
        // person's bank card record for the page is updated with pkId.
        BaseShowParameter showParameter =(BaseShowParameter) view.getFormShowParameter();
        Long personId = (Long)showParameter.getCustomParam("id");
        DynamicObject currentObj = InfoCollBankCardHelper.queryByPerson(personId, PAGE_NAME, pageid);
        InfoCollBankCardHelper.updateStatus(currentObj, pkId);
    }


    /**
     * Copies each named field of dy into the view model: null values become an empty string and
     * referenced objects are written as their id.
     */
    public static void putValueToMap(IFormView view,DynamicObject dy,String[] fileds){
        for (int i = 0;i < fileds.length ;i++) {
            // A null record clears every field.
            if(dy==null){
                view.getModel().setValue(fileds[i],"");
                continue;
            }
          // Each field name must exist on dy, since the same names are read from the record and
          // written to the model.
          Object value =  dy.get(fileds[i]);
            if(value == null){
                view.getModel().setValue(fileds[i],"");
            }else if (value instanceof DynamicObject){
                Long id =((DynamicObject) value).getLong("id");
                view.getModel().setValue(fileds[i],id);
            }else {
                view.getModel().setValue(fileds[i],value);
            }

        }

    }


    /**
     * Returns the anchor-page rows for a page number; an empty number gives an empty array, and
     * without a view the rows are queried every time. With a view, the first call queries and
     * stores the rows as JSON under pageCacheKey, and later calls rebuild heo_anchorrelatepage
     * objects from that list, holding only the PAGE_CACHE_FIELD columns.
     */
    public static DynamicObject[] getAnchorRelateFromCache(String pagenumber,IFormView formView){
        if(HRStringUtils.isEmpty(pagenumber)){
            return new DynamicObject[0];
        }
        if(formView==null){
            return AnchorRelatePageServiceHelper.selAnchorRelate(pagenumber);
        }
        String[] filedArray=PAGE_CACHE_FIELD.split(",");
        IPageCache pageCache= formView.getService(IPageCache.class);
        List<Map<String,Object>> list= getDatatFromCache(pageCache,PAGE_CACHE);
        // An empty list also results when the cached JSON cannot be parsed, so the query runs
        // again in that case.
        if(list.isEmpty()){// 缓存中为空时查询数据，并存放在缓存中
            DynamicObject[] result= AnchorRelatePageServiceHelper.selAnchorRelate(pagenumber);
            list=changePageDynaToList(pageCache,result);
            pageCache.put(PAGE_CACHE,SerializationUtils.toJsonString(list));
            // The queried objects are returned as they are; only later calls use the rebuilt
            // objects.
            return result;
        }
        DynamicObject[] result= new DynamicObject[list.size()];
        int i=0;
        for(Map<String,Object> map:list){
            DynamicObject dynamicObject= new DynamicObject(MetadataServiceHelper.getDataEntityType("heo_anchorrelatepage"));
            result[i]=changeMapToDyna(dynamicObject,map,filedArray);
            i++;
        }
        return result;
    }

    /**
     * Picks a row whose editpage, viewpage or basepage equals page; when none matches, a new empty
     * heo_anchorrelatepage object is returned instead of null.
     */
    public static DynamicObject getAnchorRelateByNumber(String page,String pageNumber,IFormView formView){
        DynamicObject[] dynamicObjects= getAnchorRelateFromCache(pageNumber,formView);
        return Stream.of(dynamicObjects).filter(Objects::nonNull).filter(a-> ispageExists(a,page))
                .findAny().orElseGet(()-> new DynamicObject(MetadataServiceHelper.getDataEntityType("heo_anchorrelatepage")));
    }

    /**
     * Same lookup as getCurrentPageMap(IFormView), read from the "pageCache" entry of the cache
     * chosen by getPageCache.
     */
    public static Map<String, String> getAnchorRelateByNumber(IFormView iFormView){
        if(iFormView==null){
            return new HashMap<>(0);
        }
        String formId=iFormView.getFormShowParameter().getFormId();
        IPageCache pageCache = getPageCache(iFormView);
        List<Map<String, String>> list=TemplateUtils.getDatatFromCache(pageCache, "pageCache");
        return (Map<String, String>)list.stream().filter(Objects::nonNull)
                .filter(a->formId.equals(a.get("viewpage"))||formId.equals(a.get("editpage")))
                .findAny().orElseGet(HashMap::new);
    }

    /**
     * Uses the page cache of the parent view named by the custom param parentPageId when that view
     * can be found, and the view's own page cache otherwise.
     */
    public static IPageCache getPageCache(IFormView iFormView){
        String pageId=(String) iFormView.getFormShowParameter().getCustomParam("parentPageId");
        if(HRStringUtils.isEmpty(pageId)){
            return (IPageCache)iFormView.getService(IPageCache.class);
        }
        IFormView view=iFormView.getView(pageId);
        if(view==null){
            return (IPageCache)iFormView.getService(IPageCache.class);
        }
        return (IPageCache)view.getService(IPageCache.class);
    }

    private static boolean ispageExists(DynamicObject dynamicObject,String mathcValue){
        for (String page:MATCH_PAGE){
            if(HRStringUtils.equals(mathcValue,dynamicObject.getString(page))){
                return true;
            }
        }
        return false;
    }


    /**
     * Sets each listed field from the map; a field absent from the map is set to null. Any null
     * argument returns dynamicObject unchanged.
     */
    private static DynamicObject changeMapToDyna(DynamicObject dynamicObject, Map<String, Object> map,String[] fields){
        if(dynamicObject==null || map == null || fields==null){
            return dynamicObject;
        }
        for(String field:fields){
            dynamicObject.set(field,map.get(field));
        }
        return dynamicObject;
    }

    /**
     * Converts each row to a map and adds its name explicitly; a row whose conversion throws is
     * logged and left out, and a null cache or array gives an empty list.
     */
    private static List<Map<String,Object>> changePageDynaToList(IPageCache cache,DynamicObject[] dynamicObjects){
        List<Map<String,Object>> list= new ArrayList<>();
        if(cache==null || dynamicObjects==null){
            return list;
        }
        for(DynamicObject tmp:dynamicObjects) {
            try {
                Map<String,Object> map= HRDynamicObjectUtils.convertDynamicObjectToMap(tmp);
                map.put("name",tmp.getString("name"));
                list.add(map);
            }catch (Exception e){
                logger.error("convert DynamicObject To Map error",e);
            }
        }
        return list;
    }


    /**
     * Never returns null: a missing entry, an unparsable value or any exception gives a new empty
     * list.
     */
    public static List<Map<String, Object>> getDatatFromCache(IPageCache pageCache, String key) {
        try {
            List<Map<String, Object>> list = (List<Map<String, Object>>) HRJSONUtils.cast(pageCache.get(key), List.class);
            if (list != null) {
                return list;
            }
        } catch (Exception e) {
            logger.error("HRJSONUtils cast json error",e);
        }
        return  new ArrayList<>();
    }



    /**
     * Joins the arguments and skips nulls, so ("inputimage", "3") gives "inputimage3" and
     * ("inputimage", null) gives "inputimage".
     */
    public static String strAppend(String... args){
        StringBuilder stringBuilder=new StringBuilder();
        for (String str:args){
            if(str!=null){
                stringBuilder.append(str);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 根据页面编码，获取必录项对应的网格表格数据中对应必录项是否为空构成
     */
    public static boolean getHaddenInput(Map<String, String> pageMap, List<Map<String, String>> fieldList, DynamicObjectCollection dynamicObjects){
        if(pageMap==null || dynamicObjects==null || dynamicObjects.isEmpty()){
            return true;
        }
        String nodeId=pageMap.get("nodeid");
        if(HRStringUtils.isEmpty(nodeId)){
            return true;
        }
        // Mandatory fields are those whose nodeid or parentid equals the page's node and whose
        // ismustinput is the string "true".
        List<String> fields=fieldList.stream().filter(Objects::nonNull)
                .filter(a->nodeId.equals(a.get("nodeid"))||nodeId.equals(a.get("parentid")))
                .filter(a-> Boolean.TRUE.toString().equals(a.get("ismustinput")))
                .map(a->a.get("field")).collect(Collectors.toList());
        boolean hiddenFlag=false;
        for(DynamicObject dto:dynamicObjects){
            if(dto==null){
                continue;
            }
            hiddenFlag=isContainNull(dto,fields);
            // Scanning stops at the first row with an empty mandatory field, so the flag is never
            // reset by later complete rows.
            if(hiddenFlag){
                break;
            }
        }
        return hiddenFlag;
    }

    /**
     * Fields that are not properties of the row's entity type are skipped; with no fields left the
     * method returns false.
     */
    private static boolean isContainNull(DynamicObject dynamicObject,List<String> fields){
        DataEntityPropertyCollection properties=dynamicObject.getDataEntityType().getProperties();
        boolean flag;
        for(String field:fields){
            flag=properties.get(field)==null;
            if(flag) continue;
            Object object=dynamicObject.get(field);
            if(HRObjectUtils.isEmpty(object)){
                return true;
            }
        }
        return false;
    }


    /**
     * Returns the numeric templateId custom param, or 1000 when the parameter or the param is
     * missing or cannot be parsed. Example: "42" gives 42, "abc" logs a warning and gives 1000.
     */
    public static long getTempLateId(FormShowParameter formShowParameter){
        long defaultTemplateId=1000L;
        if(formShowParameter==null){
            return defaultTemplateId;
        }
        Object templateId=formShowParameter.getCustomParam("templateId");
        if(templateId==null){
            return defaultTemplateId;
        }
        try{
            defaultTemplateId=Long.parseLong(templateId.toString());
        }catch (Exception e){
            logger.warn("parse template id error"+",use default template id 1000");
        }
        return defaultTemplateId;

    }
}

/*
 * Support for the person statistics dashboard. It turns the header's time-scope choice into start
 * and end dates written back to the model, and gathers org, business unit and date filters into
 * one parameter map. It also embeds each configured chart page into its panel and fills pie charts
 * with counts coloured in descending order. Chart configuration rows come from heo_chartproperty
 * and are cached in the heo application cache as serialized strings keyed per parent page, so the
 * database is read only on a cache miss.
 */
package kd.hr.heo.formplugin.web.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.BindingContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class PersonInfoChartUtil {

    /**
     * This suffix is appended to the parent page key to form that page's cache key for its chart
     * configuration rows.
     */
    private static final String KEY_CHART_CACHE = "keychartcache";

    /**
     * Twenty fixed colours are given out in order to the largest slices, and setChartDate leaves
     * any slice past the twentieth without a colour.
     */
    private static final String[] CHART_COLORS = new String[]{"#5C7EE8","#2EC6C8","#84A2FB","#FC8555","#F5A623",
            "#99CA71","#F98AAA","#CBD9FB","#88BFFF","#9B89F4","#F8CC57","#E15759","#26B175","#5C8AEA","#5ADCAC",
            "#B2DE8D","#D66FC2","#F0787A","#BCB2F0","#A7B5D3"};

    public static void setEnableTimeScope(IFormView view ,String timeScopeValue){
        // The field is first disabled and then enabled only for the custom scope 5, so every other
        // value, null included, leaves it disabled.
        view.setEnable(false ,"datescope");
        if (HRStringUtils.equals("5", timeScopeValue)) {
            view.setEnable(true ,"datescope");
        }
    }

    /**
     * 表头过滤条件参数处理
     */
    public static List<String> getDateScope(Date nowDate, String value, IDataModel iDataModel) {
        Calendar calendar = Calendar.getInstance();
        List<String> date = new ArrayList<>();
        calendar.setTime(nowDate);
        int day = 0;
        // Presets 1 to 4 build the list through HRDateTimeUtils from now or from the current
        // quarter; an unknown value leaves the list empty and the model unchanged.
        switch (value) {
            // 最近一周
            case "1":
                date = HRDateTimeUtils.getDateScope(day, calendar, 7, 7);
                break;
            // 最近一个月
            case "2":
                date = HRDateTimeUtils.getDateScope(day, calendar, HRDateTimeUtils.getCurrentMonthDays(), 5);
                break;
            // 最近一个季度
            case "3":
                date = HRDateTimeUtils.getCurrentQuarterDate();
                break;
            // 最近一年
            case "4":
                date = HRDateTimeUtils.getDateScope(day, calendar, HRDateTimeUtils.getCurrentYearDays(), 6);
                break;
            // 自定义
            case "5":
                // yyyy-MM-dd
                String fmt = "yyyy-MM-dd";
                Date startDate = (Date)iDataModel.getValue("dtstartdate");
                Date endDate = (Date)iDataModel.getValue("dtenddate");
                // The custom range yields dates only when both ends are filled, and it then writes
                // the same two values back as yyyy-MM-dd strings.
                if (null != startDate && null != endDate) {
                    date.add(HRDateTimeUtils.format(startDate, fmt));
                    date.add(HRDateTimeUtils.format(endDate, fmt));
                }
                break;
            default:
                break;
        }

        // 设置时间区间值
        if (null != date && date.size() > 0) {
            iDataModel.setValue("dtstartdate", date.get(0));
            iDataModel.setValue("dtenddate", date.get(1));
        }
        return date;
    }


    public static void clearTimeScopeValue(IFormView formView){
        //页面参数处理
        String timeScope = (String)formView.getModel().getValue("cmbtimescope");
        // The range is cleared for the custom scope or for no scope, so a custom range starts
        // empty, while presets keep the dates they wrote.
        if (HRStringUtils.equals("5", timeScope) || HRStringUtils.isEmpty(timeScope)) {
            formView.getModel().setValue("dtstartdate", null);
            formView.getModel().setValue("dtenddate", null);
        }
    }
    /**
     *
     * <p>
     *设置图表的公共属性
     */
    public static void setChartPublicParam(Label label, PieSeries series, PieChart chartType, boolean showTitle, String mainKey){
        label.setFormatter(ResManager.loadKDString("{b}：{c}人({d}%)","PersonInfoChartUtil_0", "hr-heo-formplugin"));
        label.setPosition(Position.insideRight);
        label.setShow(true);
        series.setRadius("20%", "40%");
        series.setLabel(label);
        chartType.setTitleAlign(XAlign.left, YAlign.top);
        chartType.setShowTitle(false);
        chartType.setLegendAlign(XAlign.center, YAlign.bottom);
        chartType.setShowLegend(true);
        chartType.bindData((BindingContext) null);
    }

    /**
     * 获取图形容器与图表id映射表
     */
    private static DynamicObject[] getChartProperty(String parentPageKey, String cacheKey) {
        // Rows are matched by their parent page number, and the cache key passed in keeps each
        // parent page's rows separate.
        QFilter qFilter = new QFilter("parentpagekey.number", "=", parentPageKey);
        QFilter[] qFilters = {qFilter};
        return PersonInfoChartUtil.getDynamicObjectByQFilter(cacheKey, "heo_chartproperty", qFilters);
    }


    /**
     * 封装-图表-公共参数map
     */
    public static Map<String, Object> selectChartByCondition(IFormView formView){
        // Every key exists from the start, so readers find null rather than a missing key when a
        // filter is unset; mainKey is always heo_chartstatistics.
        Map<String, Object> params = new HashMap<>(16);
        params.put("mainKey", "heo_chartstatistics");
        params.put("bdorganscope", null);
        params.put("hrbu", null);
        params.put("dtstartdate", null);
        params.put("dtenddate", null);

        DynamicObjectCollection adminiOrgObjColl = (DynamicObjectCollection)formView.getModel().getValue("adminorg");
        DynamicObjectCollection hrBuObjColl = (DynamicObjectCollection)formView.getModel().getValue("hrbus");
        if (null != hrBuObjColl && !hrBuObjColl.isEmpty()) {
            params.put("hrbu", WorkTableUtil.getMutilFieldId(hrBuObjColl));
        }
        if (null != adminiOrgObjColl && !adminiOrgObjColl.isEmpty()) {
            params.put("bdorganscope", WorkTableUtil.getMutilFieldId(adminiOrgObjColl));
        }

        IDataModel iDataModel = formView.getModel();
        String cmbTimeScopev = (String)formView.getModel().getValue("cmbtimescope");
        // Computing the scope also writes the dates into the model through getDateScope, and a
        // null scope skips both steps.
        List<String> dataList = null == cmbTimeScopev ? null : PersonInfoChartUtil.getDateScope(new Date(),cmbTimeScopev,iDataModel);
        if (null != dataList && dataList.size() > 0) {
            params.put("dtstartdate", dataList.get(0));
            params.put("dtenddate", dataList.get(1));
        }
        return params;
    }


    /**
     * 初始化时获取参数映射表的时间区段的
     */
    public static Map<String, Object> getDataTimeScope(IDataModel iDataModel){
        Map<String, Object> params = new HashMap<>(16);
        Date startDate = (Date)iDataModel.getValue("dtstartdate");
        Date endDate = (Date)iDataModel.getValue("dtenddate");
        // Both ends must be set, otherwise the map is returned empty.
        if (null != endDate && null != startDate) {
            params.put("dtstartdate", HRDateTimeUtils.formatDate(startDate, TimeZone.getDefault()));
            params.put("dtenddate", HRDateTimeUtils.formatDate(endDate, TimeZone.getDefault()));
        }
        return params;
    }

    public static void showChartPage(String parentPageKey, AbstractBasePlugIn formPlugin){

        // Each configuration row names a container panel, the chart page to show in it and a
        // visibility flag.
        DynamicObject[] dynamicObjects = getChartProperty(parentPageKey, parentPageKey + KEY_CHART_CACHE);
        String parentParam = "parentParam";
        for (DynamicObject dynamicObject:dynamicObjects){
            String panelKey = dynamicObject.getString("containerkey");
            String pageKey = dynamicObject.getString("chartpagekey.number");
            boolean chkisvisible = dynamicObject.getBoolean("chkisvisible");

            // A row missing either key is ignored, so its panel is neither hidden nor filled.
            if (HRStringUtils.isEmpty(pageKey) || HRStringUtils.isEmpty(panelKey)) {
                continue;
            }

            if (!chkisvisible){
                formPlugin.getView().setVisible(false, new String[] {panelKey});
            } else{
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setTargetKey(panelKey);
                formShowParameter.setFormId(pageKey);
                formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                Map<String,Object> paramsMap = new HashMap<>(16);
                paramsMap.put("panelKey",panelKey);
                paramsMap.put("mainKey",parentPageKey);
                // The chart page receives its panel key and the parent page key together in one
                // map under parentParam.
                formShowParameter.setCustomParam(parentParam,paramsMap);
                formPlugin.getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * 为饼图的值打上相应的颜色
     */
    public static void setChartDate(PieSeries series,Map<String,Integer> chartDateMap){
        // 按人数降序排列，人数多的在前并优先分配颜色
        chartDateMap = PersonInfoChartUtil.sortMap(chartDateMap);
        String[] chartColors = CHART_COLORS;
        int breakKey = chartColors.length ;
        int kestIndex = -1;
        // kestIndex counts entries in sorted order; with 22 entries, indexes 0 to 19 get colours
        // and indexes 20 and 21 are added without one.
        for(Map.Entry<String, Integer> map : chartDateMap.entrySet()){
            ItemValue itemValue;
            kestIndex++;
            String name = map.getKey();
            Integer value = map.getValue();
            if (kestIndex >= breakKey){
                //超出颜色数量的数据，不设置颜色
                itemValue = new ItemValue(name, value);
                series.addData(itemValue);
            }else {
                itemValue = new ItemValue(name, value, chartColors[kestIndex]);
                series.addData(itemValue);
            }
        }
    }

    /**
     * 按照值降序排列map
     */
    private static Map<String, Integer> sortMap(Map<String, Integer> chartDateMap) {
        // A LinkedHashMap keeps the entries in the descending order in which they are inserted.
        Map<String, Integer> sortMap = new LinkedHashMap<>(64);
        chartDateMap.entrySet().stream()
            .sorted(Map.Entry.<String, Integer> comparingByValue().reversed())
            .forEachOrdered(x -> {Integer integer = sortMap.put(x.getKey(), x.getValue());});
        return sortMap;
    }





    /**
     * 封装各个图形数据
     * chartKey:key用于饼图筛选对应包含关键字的参数
     * 名字相同，全部 + 1
     */
    public static Map<String, Integer> checkChartData(Map<String, Object> chartMap, DynamicObject[] dynamicObjects, String chartKey) {
        // 筛选符合要求的饼图图形数据
        Map<String, Integer> chartDateMap = new HashMap<>(64);
        // The two counters tally matches for one dynamic object and are reset after it, so a
        // name's final value is the match count from the last object that wrote that name.
        Integer count = 0;
        Integer countBreakReason = 0;
        if (null != chartMap && chartMap.size() > 0 && null != dynamicObjects && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String name = dynamicObject.getString("name");
                String id = dynamicObject.getString("id");
                for (Map.Entry<String, Object> map : chartMap.entrySet()) {
                    String mapKey = map.getKey();
                    Object mapValueObj = map.getValue();
                    // String values whose key contains chartKey are compared with the object's
                    // name. With chartKey "reason" and entries reason1=A, reason2=A and other=A,
                    // an object named A gives A=2, because "other" lacks the key.
                    if (null != mapValueObj && mapValueObj instanceof String && mapKey.contains(chartKey)) {
                        String mapValue = (String)map.getValue();
                        if (HRStringUtils.equals(name, mapValue)) {
                            chartDateMap.put(name, ++countBreakReason);
                        }
                    }else if (null != mapValueObj && mapValueObj instanceof  Map&& mapKey.contains(chartKey)) {
                        Map<String, Object> valueMap = (Map<String, Object>)map.getValue();
                        String chartName = (String)valueMap.get(id);
                        if (!HRStringUtils.isEmpty(chartName)) {
                            chartDateMap.put(chartName, ++count);
                        }
                    }
                }
                count = 0;
                countBreakReason = 0;
            }
        }
        return chartDateMap;
    }

    public static DynamicObject[] getDynamicObjectByCache (String cacheKey, String pageKey) {
        // With no filters, every row of the entity is loaded on a cache miss.
        return getDynamicObjectByQFilter(cacheKey, pageKey, new QFilter[]{});
    }


    public static DynamicObject[] getDynamicObjectByQFilter (String cacheKey, String pageKey, QFilter[] qFilters) {
        // The cache is tried first; an empty result, whether from no entry or from nothing
        // deserialized, falls through to a database load.
        DynamicObject[] dynamicObjectByAppCache = getDynamicObjectByAppCache(cacheKey, pageKey);
        if (dynamicObjectByAppCache.length > 0){
            return dynamicObjectByAppCache;
        }else {
            // On a miss, the rows matching qFilters are loaded, serialized with the entity's type
            // and stored under cacheKey. Later calls with the same key return those rows whatever
            // filters they pass.
            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(pageKey);
            DynamicObjectType dynamicObjectType = baseServiceHelper.generateEmptyDynamicObject().getDynamicObjectType();
            IHRAppCache appCache = HRAppCache.get("heo");
            DynamicObject[] dynamicObjects = baseServiceHelper.loadDynamicObjectArray(qFilters);
            String objStr = DynamicObjectSerializeUtil.serialize(dynamicObjects,dynamicObjectType);
            appCache.put(cacheKey, objStr);
            return dynamicObjects;
        }
    }

    /**
     * The entity's type is needed to deserialize, so pageKey must name the entity the cached
     * string was written for.
     */
    public static DynamicObject[] getDynamicObjectByAppCache (String cacheKey, String pageKey) {
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(pageKey);
        DynamicObjectType dynamicObjectType = baseServiceHelper.generateEmptyDynamicObject().getDynamicObjectType();
        IHRAppCache appCache = HRAppCache.get("heo");
        String objCacheStr = appCache.get(cacheKey, String.class);
        if (!HRStringUtils.isEmpty(objCacheStr)){
            Object[] objs = DynamicObjectSerializeUtil.deserialize(objCacheStr,dynamicObjectType);
            List<DynamicObject> objList = new ArrayList<>(objs.length);
            for (Object obj : objs) {
                objList.add((DynamicObject)obj);
            }
            // The deserialized objects are copied one by one into a typed DynamicObject array.
            return objList.stream().toArray(DynamicObject[]::new);
        }
        else{
            return new DynamicObject[]{};
        }
    }
}

package kd.hr.heo.business.basedata;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.dbquery.QueryEducationData;
import kd.hr.heo.business.dbquery.QueryPersonData;
import kd.hr.heo.business.worktable.OnbrdWorkTableService;
import kd.hr.heo.common.util.CalculateAgeUtil;

/**
 * The data behind the onboarding overview charts and the worktable's org pickers: the orgs the
 * current user may see, the query conditions built from the page's filters (HR business units
 * "hrbu", admin orgs "bdorganscope", a "dtstartdate".."dtenddate" range of effect dates, as
 * "yyyy-MM-dd"), and, per onboarding bill in range, the values each chart counts. A chart map
 * holds one entry per bill and chart, keyed by the bill id followed by the chart's key
 * ("jobgradename", "age_count", ...).
 */
public class HEOPersonInfoServiceHelper {

    /**
     * The helper holds no state, so one instance serves every caller.
     */
    private static final HEOPersonInfoServiceHelper INSTANCE = new HEOPersonInfoServiceHelper();

    private static final String ONBRD_BILL = "heo_onbrdbill";

    private static final String APP_CACHE = "heo";

    /**
     * The app cache key under which the overview page keeps its query conditions.
     */
    private static final String CONDITION_CACHE_KEY = "heo_chartstatistics";

    private static final String PERM_ORG_CACHE_KEY = "permadminorgs";

    private static final String START_DATE = "dtstartdate";

    private static final String END_DATE = "dtenddate";

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * The shared helper.
     */
    public static HEOPersonInfoServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The ids of the admin orgs in the current user's HR permission files (hbss service), kept in
     * the app cache per user; the list returned is the caller's own.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getOrgListFromPermFilesByCache() {
        // The cache key is per user: user 1001 gives "permadminorgs1001".
        String userId = RequestContext.get().getUserId();
        IHRAppCache appCache = HRAppCache.get(APP_CACHE);
        // Once cached, the list is not re-read here, so permission changes show only once the
        // cache entry is gone.
        List<T> orgIds = appCache.get(PERM_ORG_CACHE_KEY + userId, List.class);
        if (orgIds == null) {
            orgIds = (List<T>) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService", "getOrgListFromPermFiles",
                new Object[]{Long.valueOf(userId)});
            // A null service result is cached as an empty list, so the service is not asked again
            // for this user.
            orgIds = orgIds == null ? new ArrayList<>() : orgIds;
            appCache.put(PERM_ORG_CACHE_KEY + userId, orgIds);
        }
        // A new list is returned, so a caller's changes, such as the retainAll in
        // getQueryConditionMap, do not reach the list held here.
        return new ArrayList<>(orgIds);
    }

    /**
     * The HR business units the current user may see in an entity, as a filter on "id" (its
     * value is the set of ids).
     */
    public QFilter getMainOrgFilter(String entityNumber) {
        return OnbrdWorkTableService.getMainOrgFilter(entityNumber, "id");
    }

    /**
     * The query conditions of the page's filters: "org" the business units chosen, else those the
     * user may see in mainOrgEntity (heo_onbrdbill where null); "aadminorg" the permitted admin
     * orgs under those chosen, else all permitted; and the date range as given.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getQueryConditionMap(Map<String, Object> conditionMap, String mainOrgEntity) {
        // A null map counts as empty: every unit and admin org the user may see, and no date
        // range.
        Map<String, Object> condition = conditionMap == null ? new HashMap<>() : conditionMap;
        Map<String, Object> queryCondition = new HashMap<>(8);
        List<Long> hrBuIds = toIds((Collection<Object>) condition.get("hrbu"));
        if (hrBuIds.isEmpty()) {
            String entity = mainOrgEntity == null ? ONBRD_BILL : mainOrgEntity;
            hrBuIds = toIds((Collection<Object>) getMainOrgFilter(entity).getValue());
        }
        queryCondition.put("org", hrBuIds);
        List<Long> permittedOrgIds = toIds(getOrgListFromPermFilesByCache());
        List<Long> adminOrgIds = toIds((Collection<Object>) condition.get("bdorganscope"));
        if (!adminOrgIds.isEmpty()) {
            // The chosen orgs widen to their sub-orgs, then narrow to the permitted ones, so a
            // choice never goes beyond permission. Permitted [1,2,3] and sub-orgs [2,3,4] give
            // [2,3]; no overlap gives an empty list.
            List<Long> subOrgIds = toIds((Collection<Object>) HRMServiceHelper.invokeHRMPService("haos", "IHAOSService",
                "getSubAdminOrgList", new Object[]{adminOrgIds, "1"}));
            permittedOrgIds.retainAll(subOrgIds);
        }
        queryCondition.put("aadminorg", permittedOrgIds);
        // Only the two dates are copied. Any other key of the page's map is dropped.
        for (String dateKey : new String[]{START_DATE, END_DATE}) {
            if (condition.get(dateKey) != null) {
                queryCondition.put(dateKey, condition.get(dateKey));
            }
        }
        return queryCondition;
    }

    /**
     * The filters on the onboarding bills of query conditions: effect date from dtstartdate to
     * dtenddate (both days included), a field "in" a list given as a collection, else equal to
     * the value (e.g. enrollstatus -1).
     */
    public QFilter[] getConditionByMap(Map<String, Object> queryConditionMap) {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, Object> condition : queryConditionMap.entrySet()) {
            Object value = condition.getValue();
            if (START_DATE.equals(condition.getKey())) {
                // A Date is used as it is, time of day included.
                filters.add(new QFilter("effectdate", ">=", parseDay(value)));
            } else if (END_DATE.equals(condition.getKey())) {
                // The end is exclusive at midnight of the next day, in the server's zone, so bills
                // on the end day count whatever their time.
                filters.add(new QFilter("effectdate", "<", Date.from(toDay(parseDay(value)).plusDays(1)
                    .atStartOfDay(ZoneId.systemDefault()).toInstant())));
            } else if (value instanceof Collection) {
                filters.add(new QFilter(condition.getKey(), "in", value));
            } else if (value != null) {
                // Null values add no filter.
                filters.add(new QFilter(condition.getKey(), "=", value));
            }
        }
        return filters.toArray(new QFilter[0]);
    }

    /**
     * The filters of the query conditions the overview page keeps in the app cache, or null
     * where it keeps none.
     */
    @SuppressWarnings("unchecked")
    public QFilter[] getConditionByCache() {
        Map<String, Object> queryCondition = HRAppCache.get(APP_CACHE).get(CONDITION_CACHE_KEY, Map.class);
        // Callers must tell null (nothing cached) apart from an empty array (no filter).
        return queryCondition == null ? null : getConditionByMap(queryCondition);
    }

    /**
     * The job charts of the bills passing the filters: per bill its job grade ("jobgradename"),
     * job level ("joblevelname"), job family ("jobfamilyname") and break-up reason
     * ("breakupreason") by name, where the bill has one.
     */
    public Map<String, Object> queryJobByMap(QFilter[] filters) {
        // Bill order is kept. Keys join the bill id and chart key, so bill 42 gives
        // "42jobgradename".
        Map<String, Object> chartMap = new LinkedHashMap<>();
        for (DynamicObject bill : queryBills(filters)) {
            putName(chartMap, bill, "jobgradename", "ajobgrade.name");
            putName(chartMap, bill, "joblevelname", "ajoblevel.name");
            putName(chartMap, bill, "jobfamilyname", "ajob.jobfamily.name");
            putName(chartMap, bill, "breakupreason", "breakupreason.name");
        }
        return chartMap;
    }

    /**
     * The personal charts of the bills in the page's filters: per bill its gender ("gender"),
     * age ("age_count", empty where unknown) and, from its personal info, marital and procreation
     * status ("marriagestatus", "procreatstatus") by name.
     */
    public Map<String, Object> queryPersonalInfoByMap(Map<String, Object> conditionMap) {
        Map<String, Object> chartMap = new LinkedHashMap<>();
        for (DynamicObject bill : queryBills(conditionMap)) {
            Object billId = bill.getPkValue();
            String gender = bill.getString("gender");
            // Gender is always put, as "" where the bill has none, unlike the name charts.
            chartMap.put(billId + "gender", gender == null ? "" : gender);
            // This is one query per bill.
            DynamicObject personalInfo = QueryPersonData.queryPernontsprop(bill.getLong("id"));
            String age = "";
            // The birthday takes precedence over a stored "age". Without either, age is "".
            if (personalInfo != null && personalInfo.getDate("birthday") != null) {
                age = String.valueOf(CalculateAgeUtil.getAgeByBirth(personalInfo.getDate("birthday")));
            } else if (personalInfo != null && personalInfo.getString("age") != null) {
                age = personalInfo.getString("age");
            }
            chartMap.put(billId + "age_count", age);
            if (personalInfo != null) {
                putName(chartMap, billId, "marriagestatus", personalInfo.getString("marriagestatus.name"));
                putName(chartMap, billId, "procreatstatus", personalInfo.getString("procreatstatus.name"));
            }
        }
        return chartMap;
    }

    /**
     * The work experience chart of the bills in the page's filters: per bill the whole months
     * from the start of service in its personal info to today ("workxp"), where it has one.
     */
    public Map<String, Object> queryWorkeXpByMap(Map<String, Object> conditionMap) {
        Map<String, Object> chartMap = new LinkedHashMap<>();
        LocalDate today = LocalDate.now();
        for (DynamicObject bill : queryBills(conditionMap)) {
            DynamicObject personalInfo = QueryPersonData.queryPernontsprop(bill.getLong("id"));
            if (personalInfo != null && personalInfo.getDate("beginservicedate") != null) {
                // Whole months are counted: a start 14 months and 20 days back gives 14. A start
                // in the future gives a negative count, which is put as 0.
                long months = ChronoUnit.MONTHS.between(toDay(personalInfo.getDate("beginservicedate")), today);
                chartMap.put(bill.getPkValue() + "workxp", String.valueOf(Math.max(months, 0L)));
            }
        }
        return chartMap;
    }

    /**
     * The education chart of the bills in the page's filters: per bill the name of the person's
     * highest education ("educationname"), where one is recorded.
     */
    public Map<String, Object> queryEducationeXpByMap(Map<String, Object> conditionMap) {
        Map<String, Object> chartMap = new LinkedHashMap<>();
        for (DynamicObject bill : queryBills(conditionMap)) {
            DynamicObject highestEducation = QueryEducationData.queryPersonHighestEduInfo(bill.getLong("id"));
            if (highestEducation != null) {
                putName(chartMap, bill.getPkValue(), "educationname", highestEducation.getString("education.name"));
            }
        }
        return chartMap;
    }

    private DynamicObject[] queryBills(Map<String, Object> conditionMap) {
        // The map overloads go through getQueryConditionMap, so the user's permission limits
        // apply; the filter overload uses the filters as given.
        return queryBills(getConditionByMap(getQueryConditionMap(conditionMap, null)));
    }

    private DynamicObject[] queryBills(QFilter[] filters) {
        // These are the bill fields the charts read; "id" also keys the personal-info and
        // education lookups.
        return new HRBaseServiceHelper(ONBRD_BILL).query("id,gender,ajobgrade,ajoblevel,ajob,breakupreason", filters);
    }

    private static void putName(Map<String, Object> chartMap, DynamicObject bill, String chartKey, String namePath) {
        putName(chartMap, bill.getPkValue(), chartKey, bill.getString(namePath));
    }

    private static void putName(Map<String, Object> chartMap, Object billId, String chartKey, String name) {
        // Empty names are not put, so the charts count no blank category.
        if (HRStringUtils.isNotEmpty(name)) {
            chartMap.put(billId + chartKey, name);
        }
    }

    private static List<Long> toIds(Collection<?> values) {
        List<Long> ids = new ArrayList<>();
        if (values != null) {
            for (Object value : values) {
                if (value != null) {
                    // Ids may be numbers or text. A non-numeric value throws
                    // NumberFormatException.
                    ids.add(Long.valueOf(value.toString()));
                }
            }
        }
        return ids;
    }

    private static Date parseDay(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        // A new formatter is made per call because SimpleDateFormat is not thread-safe and this
        // helper is shared. A null value throws NullPointerException.
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(value.toString());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date of the form " + DATE_FORMAT + ": " + value, e);
        }
    }

    private static LocalDate toDay(Date date) {
        // The day is taken in the server's default zone.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}

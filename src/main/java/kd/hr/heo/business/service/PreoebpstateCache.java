package kd.hr.heo.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

/**
 * The application cache of the suggested next steps of the pre-entry statuses, built from their
 * configuration heo_preoebpstate: one row a status ("preenrollstatus", a heo_preenrollstatus
 * whose id is the status code, e.g. 1050), the status it leads to ("nextpreenrollstatus"), the
 * operation's name ("operationname") and kind ("operationtype": "1" a page "pagenumber" /
 * "pagename", "2" a plug-in method "method"). The steps come in the order of the pre-entry
 * phases (heo_preoebpstep) their statuses belong to ("preoebpstepid"), then by status.
 */
public class PreoebpstateCache {

    private static final String STATE_ENTITY = "heo_preoebpstate";

    private static final String APP = "heo";

    private static final String FIELDS = "id,preenrollstatus,nextpreenrollstatus,operationname,operationtype,"
        + "pagenumber,pagename,method";

    /**
     * The suggested next step of every configured status, from the cache; they are built and
     * cached where the cache holds none, or no steps.
     */
    public static List<TracePageInfo> getPageCahe() {
        IHRAppCache cache = HRAppCache.get(APP);
        String json = cache.get(STATE_ENTITY, String.class);
        // The cached steps are only used while the phases are cached too. Once PreoebpstepCache is
        // cleaned, they are rebuilt in the new phase order. An empty string counts as cleaned.
        if (json != null && !json.isEmpty() && PreoebpstepCache.isCached()) {
            return JSON.parseArray(json, TracePageInfo.class);
        }
        List<TracePageInfo> pages = load();
        // An empty list is cached as "[]". That is not empty, so it is served from the cache until
        // cleaned.
        cache.put(STATE_ENTITY, JSON.toJSONString(pages));
        return pages;
    }

    /**
     * Cleans the cached rows of the entity from the application's cache, after they were changed.
     */
    public static void cleanPageCache(String entityName, String appName) {
        // This stores "" rather than removing the entry. The readers treat an empty string as
        // nothing cached.
        HRAppCache.get(appName).put(entityName, "");
    }

    /**
     * The suggested next step of one status among the given ones; an empty one (no operation, no
     * next status) where the status has none configured.
     */
    public static TracePageInfo getPreOeBpStateObject(List<TracePageInfo> pageInfoList, String preEnrollStatusId) {
        if (pageInfoList != null && preEnrollStatusId != null) {
            for (TracePageInfo pageInfo : pageInfoList) {
                // The first match wins, and the list's own element is returned.
                if (preEnrollStatusId.equals(pageInfo.getPreEnrollStatusId())) {
                    return pageInfo;
                }
            }
        }
        TracePageInfo none = new TracePageInfo();
        none.setPreEnrollStatusId(preEnrollStatusId);
        return none;
    }

    private static List<TracePageInfo> load() {
        Map<String, Integer> stepSeqs = PreoebpstepCache.getStepSeqs();
        DynamicObject[] rows = new HRBaseServiceHelper(STATE_ENTITY).query(FIELDS, new QFilter[0]);
        List<Object[]> ordered = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            DynamicObject status = row.getDynamicObject("preenrollstatus");
            // A row without a status cannot be looked up, so it is left out.
            if (status == null) {
                continue;
            }
            TracePageInfo pageInfo = new TracePageInfo();
            pageInfo.setPreEnrollStatusId(status.getString("id"));
            pageInfo.setPreEnrollStatusName(statusName(status));
            DynamicObject next = row.getDynamicObject("nextpreenrollstatus");
            if (next != null) {
                pageInfo.setNextPreEnrollStatusId(next.getString("id"));
                pageInfo.setNextPreEnrollStatusName(statusName(next));
            }
            pageInfo.setOperationName(row.getString("operationname"));
            pageInfo.setOperationType(row.getString("operationtype"));
            pageInfo.setPageNumber(row.getString("pagenumber"));
            pageInfo.setPageName(row.getString("pagename"));
            pageInfo.setMethod(row.getString("method"));
            // A status with no phase, or with a phase not among the cached ones, sorts after all
            // phases.
            Integer seq = stepSeqs.get(status.getString("preoebpstepid.id"));
            ordered.add(new Object[]{seq == null ? Integer.MAX_VALUE : seq, pageInfo});
        }
        // Within a phase, statuses sort as numbers: "900" comes before "1050", where string order
        // would put "1050" first.
        ordered.sort(Comparator.<Object[], Integer>comparing(item -> (Integer) item[0])
            .thenComparing(item -> statusOrder((TracePageInfo) item[1])));
        List<TracePageInfo> pages = new ArrayList<>(ordered.size());
        for (Object[] item : ordered) {
            pages.add((TracePageInfo) item[1]);
        }
        return pages;
    }

    /**
     * A status's name: its "preenrollstatusname", else its "name".
     */
    private static String statusName(DynamicObject status) {
        String name = status.getString("preenrollstatusname");
        return name == null || name.isEmpty() ? status.getString("name") : name;
    }

    /**
     * The status id as a number for ordering (the ids are codes such as 1050).
     */
    private static BigDecimal statusOrder(TracePageInfo pageInfo) {
        try {
            // An id that is missing or not a number sorts after every numeric one.
            return new BigDecimal(pageInfo.getPreEnrollStatusId());
        } catch (NumberFormatException | NullPointerException e) {
            return BigDecimal.valueOf(Long.MAX_VALUE);
        }
    }
}

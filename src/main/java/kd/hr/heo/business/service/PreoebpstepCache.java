package kd.hr.heo.business.service;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

/**
 * The application cache of the pre-entry steps, heo_preoebpstep: the phases (with their order
 * "txtseq") that the pre-entry statuses belong to. The suggested next steps
 * (PreoebpstateCache) are built in the steps' order, so they are built anew once the steps are
 * cleaned from the cache.
 */
public class PreoebpstepCache {

    static final String STEP_ENTITY = "heo_preoebpstep";

    private static final String APP = "heo";

    /**
     * The key under which the onboarding overview card of the worktable keeps its own copy of the
     * step rows.
     */
    private static final String OVERVIEW_STEPS = "preoebpstepbycache";

    /**
     * Cleans the cached rows of the entity from the application's cache, after they were changed;
     * for the steps, the worktable's copy of them too.
     */
    public static void cleanPageCache(String entityName, String appName) {
        IHRAppCache cache = HRAppCache.get(appName);
        // "" marks the entry as cleaned; isCached and getStepSeqs read it as absent.
        cache.put(entityName, "");
        if (STEP_ENTITY.equals(entityName)) {
            // The worktable's copy is cleared only when the steps change, not for other entities.
            cache.put(OVERVIEW_STEPS, "");
        }
    }

    /**
     * Whether the steps are in the cache.
     */
    static boolean isCached() {
        String json = HRAppCache.get(APP).get(STEP_ENTITY, String.class);
        // A false here also makes PreoebpstateCache rebuild the next steps.
        return json != null && !json.isEmpty();
    }

    /**
     * The order ("txtseq") of each step by the step's id, from the cache; the steps are read and
     * cached where they are not.
     */
    static Map<String, Integer> getStepSeqs() {
        IHRAppCache cache = HRAppCache.get(APP);
        String json = cache.get(STEP_ENTITY, String.class);
        // A LinkedHashMap keeps the steps in the order they are put in, which on a fresh read is
        // the query's "txtseq" order.
        Map<String, Integer> seqs = new LinkedHashMap<>();
        if (json != null && !json.isEmpty()) {
            JSONObject cached = JSON.parseObject(json);
            for (String stepId : cached.keySet()) {
                // fastjson's getIntValue gives 0 for a missing or null value.
                seqs.put(stepId, cached.getIntValue(stepId));
            }
            return seqs;
        }
        DynamicObject[] steps = new HRBaseServiceHelper(STEP_ENTITY).query("id,txtseq", new QFilter[0], "txtseq");
        for (DynamicObject step : steps) {
            seqs.put(step.getString("id"), step.getInt("txtseq"));
        }
        // The steps are cached as one JSON object of step id to "txtseq".
        cache.put(STEP_ENTITY, JSON.toJSONString(seqs));
        return seqs;
    }
}

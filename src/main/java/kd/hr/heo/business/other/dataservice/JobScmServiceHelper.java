package kd.hr.heo.business.other.dataservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * The job schemes, hbss_jobscm, that the jobs of an onboarding bill belong to: each scheme is
 * used by one organisation ("useorg"), and a user may pick a scheme only of an organisation that
 * the user's HR permission files grant.
 */
public class JobScmServiceHelper {

    private static final String JOB_SCM = "hbss_jobscm";

    /**
     * The filter of the organisations whose job schemes the current user may pick: the
     * organisations of the user's permission files.
     */
    public static QFilter getJobScmOrgFilters() {
        HasPermOrgResult permResult = getJobScmPermResult();
        // Full organisation permission drops the restriction, because "id is not null" matches
        // every organisation.
        if (permResult.hasAllOrgPerm()) {
            return new QFilter("id", "is not null", null);
        }
        return new QFilter("id", "in", permResult.getHasPermOrgs());
    }

    /**
     * One job scheme by its id, with the organisation that uses it; null where none.
     */
    public static DynamicObject getJobScmOrgById(Long jobScmId) {
        if (jobScmId == null) {
            return null;
        }
        return new HRBaseServiceHelper(JOB_SCM).loadSingle(jobScmId);
    }

    /**
     * The organisations on which the current user may pick job schemes: those of the user's HR
     * permission files (hbss). They are always listed one by one, never "all organisations".
     */
    @SuppressWarnings("unchecked")
    public static HasPermOrgResult getJobScmPermResult() {
        // The context's user id is text, and Long.valueOf throws where it is not numeric.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> found = (List<Long>) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService",
            "getOrgListFromPermFiles", new Object[]{userId});
        // A null answer from the service counts as no organisations. The answer is copied into a
        // new list before it is returned.
        List<Long> orgIds = found == null ? new ArrayList<>() : new ArrayList<>(found);
        return new HasPermOrgResult() {
            @Override
            public boolean hasAllOrgPerm() {
                return false;
            }

            @Override
            public List<Long> getHasPermOrgs() {
                return orgIds;
            }
        };
    }
}

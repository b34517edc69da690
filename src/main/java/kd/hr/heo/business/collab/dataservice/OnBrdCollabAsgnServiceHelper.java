package kd.hr.heo.business.collab.dataservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The onboarding collaboration tasks, heo_onbrdcollabasgn: the base data of what can be asked of
 * a handler (name, number, its type "collabtype", the days allowed "latestfinishdays").
 */
public class OnBrdCollabAsgnServiceHelper {

    private static final String COLLAB_ASGN = "heo_onbrdcollabasgn";

    /**
     * One collaboration task by id, or null.
     */
    public static DynamicObject getCollabAsgnInfo(Long id) {
        if (id == null) {
            return null;
        }
        // The whole task is loaded, while the array overload reads only five fields.
        return new HRBaseServiceHelper(COLLAB_ASGN).loadSingle(id);
    }

    /**
     * The collaboration tasks of the given ids, in the order of their numbers.
     */
    public static DynamicObject[] getCollabAsgnInfo(Long[] ids) {
        if (ids == null || ids.length == 0) {
            // Null or empty gives an empty array without a query.
            return new DynamicObject[0];
        }
        // Results come sorted by number, not in the order of the ids. Ids with no task are simply
        // absent.
        return new HRBaseServiceHelper(COLLAB_ASGN).query("id,name,number,collabtype,latestfinishdays",
            new QFilter[]{new QFilter("id", "in", ids)}, "number");
    }
}

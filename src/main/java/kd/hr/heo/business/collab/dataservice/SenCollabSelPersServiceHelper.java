package kd.hr.heo.business.collab.dataservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the handlers of the sent collaboration assignments, heo_sencollabselpers (see
 * SendCollabPersonServiceHelper for its rows): above all the current handlers ("iscurrent" "1"),
 * latest step first.
 */
public class SenCollabSelPersServiceHelper {

    private static final String SEL_PERSON = "heo_sencollabselpers";

    private static final String FIELDS = "id,selassignment,person,creator,step,acceptstatus,iscurrent,createtime,"
        + "transferexplain,transferofreason";

    /**
     * Sorts by the highest step first, then by the newest row within a step. The putIfAbsent and
     * rows[0] picks below depend on this order.
     */
    private static final String LATEST_FIRST = "step desc, createtime desc";

    /**
     * The current handler rows of every assignment.
     */
    public static DynamicObject[] getAllDataByIsCurrent() {
        // Every current row of every assignment, unfiltered. An assignment with several current
        // handlers gives several rows.
        return new HRBaseServiceHelper(SEL_PERSON).query(FIELDS, new QFilter[]{new QFilter("iscurrent", "=", "1")},
            LATEST_FIRST);
    }

    /**
     * One handler row by its id while it is current, or null.
     */
    public static DynamicObject getDataByPerFidCrnt(long selPersonId) {
        return new HRBaseServiceHelper(SEL_PERSON).queryOne(FIELDS, new QFilter[]{new QFilter("id", "=", selPersonId),
            new QFilter("iscurrent", "=", "1")});
    }

    /**
     * The row of one user on one assignment: the current one where the user is a current handler,
     * else the latest; null where the user has none.
     */
    public static DynamicObject getDataBySendFidPerId(long sendId, long personId) {
        DynamicObject[] rows = new HRBaseServiceHelper(SEL_PERSON).query(FIELDS, new QFilter[]{
            new QFilter("selassignment.id", "=", sendId), new QFilter("person.id", "=", personId)}, LATEST_FIRST);
        // A current row wins even when a newer non-current row exists, because the loop looks at
        // iscurrent before it falls back to rows[0].
        for (DynamicObject row : rows) {
            if ("1".equals(row.getString("iscurrent"))) {
                return row;
            }
        }
        // With no current row, the first row in LATEST_FIRST order is returned, which is the
        // user's row with the highest step.
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * The current handler row of each of the given assignments, by assignment id: the one of the
     * latest step where there are several. An assignment with no current handler has no entry.
     */
    public static Map<Long, DynamicObject> getDataBySendFids(long[] sendIds) {
        Map<Long, DynamicObject> result = new HashMap<>();
        // A null or empty array gives an empty map, and no query is run.
        if (sendIds == null || sendIds.length == 0) {
            return result;
        }
        List<Long> ids = new ArrayList<>(sendIds.length);
        for (long id : sendIds) {
            ids.add(id);
        }
        DynamicObject[] rows = new HRBaseServiceHelper(SEL_PERSON).query(FIELDS, new QFilter[]{
            new QFilter("selassignment.id", "in", ids), new QFilter("iscurrent", "=", "1")}, LATEST_FIRST);
        for (DynamicObject row : rows) {
            // The rows come latest first, so the first row seen for an assignment is kept. With
            // current rows at steps 2 and 3, the step 3 row is the entry.
            result.putIfAbsent(row.getLong("selassignment.id"), row);
        }
        return result;
    }

    /**
     * The current handler rows of one assignment, latest step first.
     */
    public static DynamicObject[] getLastManBySendIdCrnt(long sendId) {
        // Returns every current row, not just one, so one or more handlers may come back.
        return new HRBaseServiceHelper(SEL_PERSON).query(FIELDS, new QFilter[]{
            new QFilter("selassignment.id", "=", sendId), new QFilter("iscurrent", "=", "1")}, LATEST_FIRST);
    }
}

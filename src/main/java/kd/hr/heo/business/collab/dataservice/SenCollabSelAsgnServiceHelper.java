package kd.hr.heo.business.collab.dataservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the sent collaboration assignments, heo_sendcollabasgn, for the task lists: the
 * assignments of an onboarding bill, of a list selection, and which of them are already revoked
 * (status "-1").
 */
public class SenCollabSelAsgnServiceHelper {

    /**
     * The entity read by every query in this class. The same name is used in
     * SendCollabAsgnServiceHelper, so both classes read the same rows.
     */
    private static final String SEND_ASGN = "heo_sendcollabasgn";

    /**
     * The revoked value of "assignmentstatus", the status that getRevoked filters on.
     */
    private static final String REVOKED = "-1";

    /**
     * The task names of the already revoked assignments among the given ids, each once.
     */
    public static Set<String> revocationSize(long[] sendIds) {
        // A set, so a task name shared by several revoked assignments is listed once, in the order
        // the rows come back.
        Set<String> names = new LinkedHashSet<>();
        for (DynamicObject assignment : getRevoked(sendIds)) {
            names.add(assignment.getString("assignment.name"));
        }
        return names;
    }

    /**
     * The ids of the already revoked assignments among the given ids, which cannot be revoked
     * again.
     */
    public static List<String> revocationFids(long[] sendIds) {
        // A list, not a set. It holds one entry for each revoked row found, and each id appears
        // once because ids are unique.
        List<String> ids = new ArrayList<>();
        for (DynamicObject assignment : getRevoked(sendIds)) {
            ids.add(assignment.getString("id"));
        }
        return ids;
    }

    /**
     * One assignment by id with the given fields ("assignment.name" ...), or null.
     */
    public static DynamicObject getDataById(long sendId, String selectFields) {
        return new HRBaseServiceHelper(SEND_ASGN).queryOne(selectFields, new QFilter[]{
            new QFilter("id", "=", sendId)});
    }

    /**
     * The assignments of the given ids, in the order of the ids; an id with no assignment is left
     * out.
     */
    public static DynamicObject[] getAllDataByIds(List<String> sendIds) {
        // Returns early on a null or empty list, so no query is built with an empty "in" filter.
        if (sendIds == null || sendIds.isEmpty()) {
            return new DynamicObject[0];
        }
        List<Long> ids = new ArrayList<>(sendIds.size());
        for (String id : sendIds) {
            // Each id must be a number, allowing surrounding blanks: " 12 " gives 12. A null or
            // non-numeric id throws before any query runs.
            ids.add(Long.valueOf(id.trim()));
        }
        DynamicObject[] found = new HRBaseServiceHelper(SEND_ASGN).loadDynamicObjectArray(new QFilter[]{
            new QFilter("id", "in", ids)});
        // Sized at twice the found rows so the map does not have to grow while it is filled.
        Map<Long, DynamicObject> byId = new HashMap<>(found.length * 2);
        for (DynamicObject assignment : found) {
            byId.put(assignment.getLong("id"), assignment);
        }
        List<DynamicObject> ordered = new ArrayList<>(ids.size());
        // Walks the requested ids, not the loaded rows, so the result follows the caller's order.
        // For ids "3","1","3", where only 1 and 3 exist, the result is [3, 1, 3], with the same
        // object twice.
        for (Long id : ids) {
            if (byId.containsKey(id)) {
                ordered.add(byId.get(id));
            }
        }
        return ordered.toArray(new DynamicObject[0]);
    }

    /**
     * The assignments of one onboarding bill, sorted by "field [asc|desc], ..." where an order is
     * given.
     */
    public static DynamicObject[] getDataByOnbrdId(long onbrdId, String orderBy) {
        return new HRBaseServiceHelper(SEND_ASGN).query("id,assignment,assignmentstatus", new QFilter[]{
            new QFilter("onbrd.id", "=", onbrdId)}, orderBy);
    }

    private static DynamicObject[] getRevoked(long[] sendIds) {
        // Returns no rows for a null or empty array, so both revocation methods then return empty
        // collections.
        if (sendIds == null || sendIds.length == 0) {
            return new DynamicObject[0];
        }
        List<Long> ids = new ArrayList<>(sendIds.length);
        for (long id : sendIds) {
            ids.add(id);
        }
        return new HRBaseServiceHelper(SEND_ASGN).query("id,assignment,assignmentstatus", new QFilter[]{
            new QFilter("id", "in", ids), new QFilter("assignmentstatus", "=", REVOKED)});
    }
}

package kd.hr.heo.business.collab.dataservice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The collaboration assignments sent for onboarding persons, heo_sendcollabasgn. An assignment's
 * status is "0" awaiting acceptance, "1" in progress, "2" done, "-1" revoked.
 */
public class SendCollabAsgnServiceHelper {

    private static final String SEND_ASGN = "heo_sendcollabasgn";

    /**
     * The statuses of an assignment that is still open: awaiting acceptance or in progress.
     */
    private static final String[] OPEN_STATUSES = {"0", "1"};

    /**
     * The statuses of an assignment that counts as sent: every status but revoked.
     */
    private static final String[] SENT_STATUSES = {"0", "1", "2"};

    /**
     * Sets the status of the open (awaiting or in progress) assignments of the given onboarding
     * bills, with the other values given.
     */
    public static void updateAssignmentsStatus(Object[] onbrdIds, String status, Map<String, Object> values) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(SEND_ASGN);
        // Only open assignments are loaded. Done and revoked ones keep their status whatever
        // status is given.
        DynamicObject[] assignments = serviceHelper.loadDynamicObjectArray(new QFilter[]{
            new QFilter("onbrd.id", "in", onbrdIds), new QFilter("assignmentstatus", "in", new String[]{"0", "1"})});
        for (DynamicObject assignment : assignments) {
            assignment.set("assignmentstatus", status);
            // The values are applied after the status, so an "assignmentstatus" key in the map
            // overrides the status argument.
            for (Map.Entry<String, Object> value : values.entrySet()) {
                assignment.set(value.getKey(), value.getValue());
            }
        }
        serviceHelper.update(assignments);
    }

    /**
     * Sets the status of the open (awaiting or in progress) assignments among the given
     * assignment ids, with the other values given; a done or revoked assignment keeps its state.
     */
    public static void updateAssignmentsStatusById(Object[] ids, String status, Map<String, Object> values) {
        List<Long> assignmentIds = toLongList(ids);
        // Returns when there are no usable ids, so no update runs with an empty "in" filter.
        if (assignmentIds.isEmpty()) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(SEND_ASGN);
        DynamicObject[] assignments = serviceHelper.loadDynamicObjectArray(new QFilter[]{
            new QFilter("id", "in", assignmentIds), new QFilter("assignmentstatus", "in", OPEN_STATUSES)});
        for (DynamicObject assignment : assignments) {
            assignment.set("assignmentstatus", status);
            // Unlike updateAssignmentsStatus, a null map is allowed here, and then only the status
            // changes.
            if (values != null) {
                for (Map.Entry<String, Object> value : values.entrySet()) {
                    assignment.set(value.getKey(), value.getValue());
                }
            }
        }
        serviceHelper.update(assignments);
    }

    /**
     * The assignments already sent (not revoked) for the given onboarding bills, oldest first.
     */
    public static DynamicObject[] getSendAsgns(Object[] onbrdIds) {
        List<Long> ids = toLongList(onbrdIds);
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return new HRBaseServiceHelper(SEND_ASGN).query("id,onbrd,assignment,assignmentstatus,senddate",
            new QFilter[]{new QFilter("onbrd.id", "in", ids), new QFilter("assignmentstatus", "in", SENT_STATUSES)},
            "senddate");
    }

    /**
     * Every assignment of the given onboarding bills, whatever its status.
     */
    public static DynamicObject[] getSendAsgnsByOnbrd(Object[] onbrdIds) {
        List<Long> ids = toLongList(onbrdIds);
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return new HRBaseServiceHelper(SEND_ASGN).query("id,onbrd,assignment,assignmentstatus",
            new QFilter[]{new QFilter("onbrd.id", "in", ids)});
    }

    /**
     * One assignment by id, or null.
     */
    public static DynamicObject getSendAsgnsByid(Long id) {
        if (id == null) {
            return null;
        }
        return new HRBaseServiceHelper(SEND_ASGN).loadSingle(id);
    }

    /**
     * The assignments of the given ids.
     */
    public static DynamicObject[] getSendAsgnsByid(Object[] ids) {
        List<Long> assignmentIds = toLongList(ids);
        if (assignmentIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return new HRBaseServiceHelper(SEND_ASGN).loadDynamicObjectArray(new QFilter[]{
            new QFilter("id", "in", assignmentIds)});
    }

    /**
     * Sends the given collaboration tasks (heo_onbrdcollabasgn ids) to one onboarding bill: one
     * assignment a task, awaiting acceptance, sent now by the current user, due after the task's
     * "latestfinishdays" where it has them. Each task id is put into the map with the id of its new
     * assignment, and the map is returned.
     */
    public static HashMap<String, Long> saveSendCollabAsgn(Long onbrdId, Set<String> collabAsgnIds,
        HashMap<String, Long> sendAsgnIds) {
        // The caller's map is filled in place and returned. A null map is replaced by a new one,
        // so callers must use the returned map.
        HashMap<String, Long> result = sendAsgnIds == null ? new HashMap<>(16) : sendAsgnIds;
        if (onbrdId == null || collabAsgnIds == null || collabAsgnIds.isEmpty()) {
            return result;
        }
        // The ids go through toLongList, so blank ids are dropped and a non-numeric id throws
        // before anything is saved.
        Long[] taskIds = toLongList(collabAsgnIds.toArray()).toArray(new Long[0]);
        Map<Long, DynamicObject> tasks = new HashMap<>(taskIds.length * 2);
        for (DynamicObject task : OnBrdCollabAsgnServiceHelper.getCollabAsgnInfo(taskIds)) {
            tasks.put(task.getLong("id"), task);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(SEND_ASGN);
        // One timestamp for the whole batch, so every assignment of a call has the same senddate
        // and createtime.
        Date now = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        for (Long taskId : taskIds) {
            DynamicObject task = tasks.get(taskId);
            // A task id with no heo_onbrdcollabasgn row gets no assignment and no map entry.
            if (task == null) {
                continue;
            }
            DynamicObject assignment = serviceHelper.generateEmptyDynamicObject();
            assignment.set("onbrd", onbrdId);
            assignment.set("assignment", taskId);
            assignment.set("assignmentstatus", "0");
            assignment.set("senddate", now);
            int days = task.getInt("latestfinishdays");
            // Zero or fewer days sets no due date. The date is counted in calendar days, rolling
            // over the month: a send on Jan 30 with 3 days is due Feb 2.
            if (days > 0) {
                Calendar deadline = Calendar.getInstance();
                deadline.setTime(now);
                deadline.add(Calendar.DAY_OF_MONTH, days);
                assignment.set("dealinedate", deadline.getTime());
            }
            assignment.set("creator", userId);
            assignment.set("createtime", now);
            // Each assignment is saved on its own call, so assignments saved before a failure stay
            // saved.
            Object id = serviceHelper.saveOne(assignment);
            // The key is the task id as a string, which is how it came in.
            result.put(String.valueOf(taskId), Long.valueOf(id.toString()));
        }
        return result;
    }

    /**
     * The ids as numbers, leaving out empty ones.
     */
    private static List<Long> toLongList(Object[] ids) {
        List<Long> list = new ArrayList<>();
        if (ids == null) {
            return list;
        }
        for (Object id : ids) {
            // Null and blank entries are skipped, and the rest are trimmed. For [" 5", "", null,
            // "7"] the result is [5, 7]. A non-numeric entry throws NumberFormatException.
            if (id != null && !id.toString().trim().isEmpty()) {
                list.add(Long.valueOf(id.toString().trim()));
            }
        }
        return list;
    }
}

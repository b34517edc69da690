package kd.hr.heo.business.service;

import java.util.Collections;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.heo.business.collab.dataservice.SendCollabAsgnServiceHelper;
import kd.hr.heo.business.collab.dataservice.SendCollabPersonServiceHelper;
import kd.hr.heo.business.collab.dataservice.SenCollabSelPersServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;

/**
 * Moves a sent collaboration assignment (heo_sendcollabasgn) through its life as its handlers
 * work on it: accept ("0" awaiting acceptance to "1" in progress), finish ("1" to "2" done) and
 * transfer to another handler. Each move is also written as a new step of the assignment's
 * handler rows (heo_sencollabselpers, see SendCollabPersonServiceHelper), which the task's
 * footprint shows, and decides who its current handlers are.
 */
public class CollabStatus {

    private static final String SEND_ASGN = "heo_sendcollabasgn";

    private static final String SEL_PERSON = "heo_sencollabselpers";

    private static final String AWAITING = "0";

    private static final String IN_PROGRESS = "1";

    private static final String DONE = "2";

    /**
     * The accept statuses of a step row: accepted, done, transferred.
     */
    private static final String STEP_ACCEPTED = "1";

    private static final String STEP_DONE = "2";

    private static final String STEP_TRANSFERRED = "3";

    /**
     * The onboarding bill's collaboration status once none of its assignments is open.
     */
    private static final String COLLAB_FINISHED = "2";

    /**
     * A handler accepts an assignment that awaits acceptance: the assignment goes in progress,
     * and the accepting user (the current user where none is given) becomes its only current
     * handler, at a new "accepted" step. An assignment that no longer awaits acceptance is left
     * as it is.
     */
    public static void collabAcceptStatus(String userId, Long sendId) {
        DynamicObject assignment = SendCollabAsgnServiceHelper.getSendAsgnsByid(sendId);
        // Only an awaiting assignment is accepted. A second accept leaves the assignment and its
        // handler rows unchanged.
        if (assignment == null || !AWAITING.equals(assignment.getString("assignmentstatus"))) {
            return;
        }
        assignment.set("assignmentstatus", IN_PROGRESS);
        new HRBaseServiceHelper(SEND_ASGN).updateOne(assignment);
        // A blank user id counts as none, so the current user accepts.
        String acceptor = isEmpty(userId) ? RequestContext.get().getUserId() : userId;
        // All current handler rows are ended, not just the acceptor's, which leaves the acceptor
        // as the only current handler. The new row takes the step after the highest recorded.
        int step = endCurrentHandlers(sendId, null);
        SendCollabPersonServiceHelper.saveSendCollabPerson(Collections.singleton(acceptor), sendId, step + 1,
            STEP_ACCEPTED, "", "");
    }

    /**
     * Records now as the day the assignment was accepted.
     */
    public static void updateAcceptDate(Long sendId) {
        setDate(sendId, "acceptdate");
    }

    /**
     * The current user finishes an assignment in progress with the given opinion: the assignment
     * is done, keeps the opinion as its "description", and the user becomes its only current
     * handler at a new "done" step that keeps the opinion too. Where no assignment of the
     * onboarding bill is open any more, the bill's collaboration is finished. False where the
     * assignment is not in progress.
     */
    public static Boolean collabManageStatus(String description, Long sendId) {
        DynamicObject assignment = SendCollabAsgnServiceHelper.getSendAsgnsByid(sendId);
        // A repeated finish returns false and writes nothing.
        if (assignment == null || !IN_PROGRESS.equals(assignment.getString("assignmentstatus"))) {
            return Boolean.FALSE;
        }
        assignment.set("assignmentstatus", DONE);
        assignment.set("description", description);
        new HRBaseServiceHelper(SEND_ASGN).updateOne(assignment);
        int step = endCurrentHandlers(sendId, null);
        SendCollabPersonServiceHelper.saveSendCollabPerson(Collections.singleton(RequestContext.get().getUserId()),
            sendId, step + 1, STEP_DONE, description, "");
        // This runs after the assignment is saved as done, so it no longer counts as open when the
        // bill's assignments are read.
        finishOnbrdCollab(assignment.getLong("onbrd.id"));
        return Boolean.TRUE;
    }

    /**
     * Records now as the day the assignment was finished.
     */
    public static void updateFinishDate(Long sendId) {
        setDate(sendId, "finishdate");
    }

    /**
     * A handler (userId) hands an open assignment on to another user (personId), with an
     * explanation and a reason: the handler stops being a current handler, and the new user
     * becomes one at a new "transferred" step, keeping the explanation and reason. The
     * assignment's status does not change, so the new handler accepts it where it still awaits
     * acceptance. False where the assignment is done or revoked, or no user is given.
     */
    public static Boolean collabTransferStatus(String transferExplain, String transferReason, String personId,
        Long sendId, String userId) {
        if (isEmpty(personId)) {
            return Boolean.FALSE;
        }
        DynamicObject assignment = SendCollabAsgnServiceHelper.getSendAsgnsByid(sendId);
        if (assignment == null) {
            return Boolean.FALSE;
        }
        String status = assignment.getString("assignmentstatus");
        // Any status other than awaiting or in progress refuses the transfer. The status itself is
        // never changed here.
        if (!AWAITING.equals(status) && !IN_PROGRESS.equals(status)) {
            return Boolean.FALSE;
        }
        String handler = isEmpty(userId) ? RequestContext.get().getUserId() : userId;
        // Only the handing-over user's current row is ended, and other current handlers stay.
        // Where that user has no current row, no row is ended, yet the new user is still added.
        int step = endCurrentHandlers(sendId, handler);
        SendCollabPersonServiceHelper.saveSendCollabPerson(Collections.singleton(personId), sendId, step + 1,
            STEP_TRANSFERRED, transferExplain, transferReason);
        return Boolean.TRUE;
    }

    /**
     * Ends the current handler rows of an assignment: all of them, or only the given user's where
     * a user is given. Returns the assignment's latest step.
     */
    private static int endCurrentHandlers(Long sendId, String userId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(SEL_PERSON);
        for (DynamicObject row : SenCollabSelPersServiceHelper.getLastManBySendIdCrnt(sendId)) {
            // person.id is compared as text with the given user id.
            if (userId == null || userId.equals(row.getString("person.id"))) {
                row.set("iscurrent", "0");
                serviceHelper.updateOne(row);
            }
        }
        int step = 0;
        // Ended rows count too, so steps only rise. With no rows the step is 0 and the first new
        // row is step 1.
        for (DynamicObject row : SendCollabPersonServiceHelper.getCollabPersonByAsgnId(sendId)) {
            step = Math.max(step, row.getInt("step"));
        }
        return step;
    }

    /**
     * Finishes the onboarding bill's collaboration where none of its assignments is open.
     */
    private static void finishOnbrdCollab(long onbrdId) {
        // An id of 0 means no bill, so nothing is finished.
        if (onbrdId == 0L) {
            return;
        }
        Object[] onbrdIds = {onbrdId};
        for (DynamicObject assignment : SendCollabAsgnServiceHelper.getSendAsgnsByOnbrd(onbrdIds)) {
            String status = assignment.getString("assignmentstatus");
            // A single open assignment keeps the bill's collaboration unfinished.
            if (AWAITING.equals(status) || IN_PROGRESS.equals(status)) {
                return;
            }
        }
        PreEnrollServiceHelper.updateCollabStatus(onbrdIds, COLLAB_FINISHED);
    }

    private static void setDate(Long sendId, String field) {
        DynamicObject assignment = SendCollabAsgnServiceHelper.getSendAsgnsByid(sendId);
        // An unknown assignment id is ignored.
        if (assignment != null) {
            assignment.set(field, new Date());
            new HRBaseServiceHelper(SEND_ASGN).updateOne(assignment);
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}

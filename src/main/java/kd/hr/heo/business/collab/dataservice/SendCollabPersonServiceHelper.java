package kd.hr.heo.business.collab.dataservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Writes and reads the steps of a sent collaboration assignment, heo_sencollabselpers. Each row
 * is one user ("person", a bos_user) at one step of one assignment ("selassignment", a
 * heo_sendcollabasgn): step 1 holds the handlers the assignment was sent to, each later step one
 * event, told by "acceptstatus": "0" awaiting acceptance (handed to a new handler), "1" accepted,
 * "2" done, "3" transferred to the person. A row also keeps the user who wrote it ("creator",
 * "createtime"), the explanation and reason of a transfer ("transferexplain", "transferofreason";
 * a done step keeps the handler's opinion as its explanation), and whether the person is a
 * current handler of the assignment ("iscurrent" "1"/"0").
 */
public class SendCollabPersonServiceHelper {

    private static final String SEL_PERSON = "heo_sencollabselpers";

    /**
     * Adds one step row for each of the given users to an assignment: current handlers, at the
     * given step and accept status, with the transfer explanation and reason given, written by
     * the current user now. Nothing is written for a null assignment.
     */
    public static void saveSendCollabPerson(Set<String> personIds, Long sendId, int step, String acceptStatus,
        String transferExplain, String transferOfReason) {
        // A null assignment or an empty set writes nothing and throws nothing.
        if (sendId == null || personIds == null || personIds.isEmpty()) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(SEL_PERSON);
        Date now = new Date();
        // One timestamp and one writer for every row of the call, so the rows of a step share a
        // createtime.
        Long userId = RequestContext.get().getCurrUserId();
        List<DynamicObject> rows = new ArrayList<>(personIds.size());
        for (String personId : personIds) {
            // Blank user ids are skipped. Any other id must be numeric, or Long.valueOf throws
            // before the save.
            if (personId == null || personId.trim().isEmpty()) {
                continue;
            }
            DynamicObject row = serviceHelper.generateEmptyDynamicObject();
            row.set("selassignment", sendId);
            row.set("person", Long.valueOf(personId.trim()));
            row.set("step", step);
            row.set("acceptstatus", acceptStatus);
            // New rows are always marked current. This method does not change iscurrent on earlier
            // rows of the assignment.
            row.set("iscurrent", "1");
            row.set("transferexplain", transferExplain);
            row.set("transferofreason", transferOfReason);
            row.set("creator", userId);
            row.set("createtime", now);
            rows.add(row);
        }
        // All rows go in one save call. If every id was blank, the array passed is empty.
        serviceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * Every step row of one assignment, by step and then by time.
     */
    public static DynamicObject[] getCollabPersonByAsgnId(Long sendId) {
        if (sendId == null) {
            return new DynamicObject[0];
        }
        // This select list leaves out the transfer explanation and reason, so those fields are not
        // present on the rows returned.
        return new HRBaseServiceHelper(SEL_PERSON).query("id,person,creator,step,acceptstatus,iscurrent,createtime",
            new QFilter[]{new QFilter("selassignment.id", "=", sendId)}, "step asc, createtime asc");
    }

    /**
     * The rows of one step of an assignment, by time.
     */
    public static DynamicObject[] getCollabPersonByStep(Long sendId, int step) {
        if (sendId == null) {
            return new DynamicObject[0];
        }
        // This query is limited to one step and includes the transfer fields, so it shows who took
        // part in a step and why.
        return new HRBaseServiceHelper(SEL_PERSON).query(
            "id,person,creator,step,acceptstatus,iscurrent,createtime,transferexplain,transferofreason",
            new QFilter[]{new QFilter("selassignment.id", "=", sendId), new QFilter("step", "=", step)},
            "createtime asc");
    }
}

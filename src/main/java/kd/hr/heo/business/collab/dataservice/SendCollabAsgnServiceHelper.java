package kd.hr.heo.business.collab.dataservice;

import java.util.Map;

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
     * Sets the status of the open (awaiting or in progress) assignments of the given onboarding
     * bills, with the other values given.
     */
    public static void updateAssignmentsStatus(Object[] onbrdIds, String status, Map<String, Object> values) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(SEND_ASGN);
        DynamicObject[] assignments = serviceHelper.loadDynamicObjectArray(new QFilter[]{
            new QFilter("onbrd.id", "in", onbrdIds), new QFilter("assignmentstatus", "in", new String[]{"0", "1"})});
        for (DynamicObject assignment : assignments) {
            assignment.set("assignmentstatus", status);
            for (Map.Entry<String, Object> value : values.entrySet()) {
                assignment.set(value.getKey(), value.getValue());
            }
        }
        serviceHelper.update(assignments);
    }
}

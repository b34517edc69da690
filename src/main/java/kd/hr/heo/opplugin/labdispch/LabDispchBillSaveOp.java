package kd.hr.heo.opplugin.labdispch;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.heo.business.basedata.LabDispchBillHelper;
import kd.hr.heo.business.stdonbrd.StdOnbrdServiceHelper;

/**
 * The save steps of the dispatch bill (heo_labdispchbill): each saved bill's dispatch record
 * (heo_emplabdispch) takes over the bill's dispatch company and entry time there, and the bill's
 * region, contact and personal fields go back into the person's records.
 */
public class LabDispchBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The dispatch record goes first, then the person data, with the same one-argument call as
        // the standard bill.
        LabDispchBillHelper.getInstance().saveEmploymentRecords(e.getDataEntities());
        StdOnbrdServiceHelper.savePersonOtherInfo(e.getDataEntities());
    }
}

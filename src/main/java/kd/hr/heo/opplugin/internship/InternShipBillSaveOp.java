package kd.hr.heo.opplugin.internship;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.heo.business.basedata.InternShipBillHelper;
import kd.hr.heo.business.stdonbrd.StdOnbrdServiceHelper;

/**
 * The save steps of the intern bill (heo_intshpbill): each saved bill's internship record
 * (heo_empintshp) takes over the bill's internship fields, and the bill's contact and personal
 * fields go back into the person's records.
 */
public class InternShipBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The internship records are written before the person data. This is the only bill that
        // passes false here, where the dispatch and standard bills use the one-argument call.
        InternShipBillHelper.getInstance().saveEmploymentRecords(e.getDataEntities());
        StdOnbrdServiceHelper.savePersonOtherInfo(e.getDataEntities(), false);
    }
}

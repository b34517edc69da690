package kd.hr.heo.opplugin.stdonbrd;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.heo.business.stdonbrd.StdOnbrdServiceHelper;

/**
 * The save steps of the standard onboarding bill (heo_stdonbrdbill): the person's data that the
 * bill shows and edits goes back into the person's records.
 */
public class StdOnbrdBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Only the person's data is written back; this bill has no employment record of its own.
        StdOnbrdServiceHelper.savePersonOtherInfo(e.getDataEntities());
    }
}

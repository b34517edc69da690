package kd.hr.heo.opplugin.infocollection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.heo.business.dbquery.QueryPersonData;

/**
 * The save steps of the personal data page of the information collection
 * (infocollpersonupdateedit): what the page saved goes into the person's own personal data,
 * region and certificate records.
 */
public class PersonInfoSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Each saved entity is passed whole. There is no person check here, unlike in the contact
        // editors.
        for (DynamicObject saved : e.getDataEntities()) {
            QueryPersonData.savePageRecord(saved);
        }
    }
}

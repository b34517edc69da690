package kd.hr.heo.opplugin.file;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.heo.business.dbquery.PersonRecordHelper;
import kd.hr.heo.business.dbquery.QueryContactData;
import kd.hr.heo.business.dbquery.QueryPersonData;

/**
 * The save steps of the pre-entry file's contact message editor (heo_contactmsg_update), which the
 * file page saves through its "donothing" operation: the edited phones, e-mail and addresses go
 * into the person's own contact record (heo_contact), or into a new one where the person has none.
 */
public class ContactMsgSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Runs once for every entity the operation handled.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject edited : e.getDataEntities()) {
            // An edited row without a person is skipped, so nothing is written for it.
            if (edited.get(PersonRecordHelper.PERSON) != null) {
                // String.split does not trim, so a space after a comma in the field list stays
                // part of the next field name.
                QueryPersonData.updatePernontsprop(edited.getLong(PersonRecordHelper.PERSON), "heo_contact",
                    fields().split(","), edited);
            }
        }
    }

    /** The fields that the editor edits, as a select list. */
    protected String fields() {
        // Subclasses override only this list; the person check and the target entity stay the
        // same.
        return QueryContactData.MSG_FIELDS;
    }
}

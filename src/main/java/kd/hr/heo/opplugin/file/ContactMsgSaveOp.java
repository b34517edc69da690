package kd.hr.heo.opplugin.file;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.heo.business.dbquery.PersonRecordHelper;
import kd.hr.heo.business.dbquery.QueryContactData;

/**
 * The save steps of the pre-entry file's contact message editor (heo_contactmsg_update), which the
 * file page saves through its "donothing" operation: the edited phones, e-mail and addresses go
 * into the person's own contact record (heo_contact), or into a new one where the person has none.
 */
public class ContactMsgSaveOp extends AbstractOperationServicePlugIn {

    private static final String[] MSG_FIELDS = {"phone", "otherphone", "peremail", "workphone", "postcode",
        "telephone", "fax", "live", "liveaddress", "home", "homeaddress", "commu", "commuaddress", "description"};

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject edited : e.getDataEntities()) {
            Object person = edited.get(PersonRecordHelper.PERSON);
            if (person != null) {
                Long personId = person instanceof DynamicObject ? (Long) ((DynamicObject) person).getPkValue() : (Long) person;
                save(edited, personId);
            }
        }
    }

    /** The person's contact record that the editor's fields go into, or null where there is none. */
    protected DynamicObject stored(Long personId) {
        return QueryContactData.queryPerMsgInfo(personId);
    }

    /** The fields that the editor edits. */
    protected String[] fields() {
        return MSG_FIELDS;
    }

    private void save(DynamicObject edited, Long personId) {
        HRBaseServiceHelper contactHelper = new HRBaseServiceHelper("heo_contact");
        DynamicObject contact = stored(personId);
        if (contact == null) {
            contactHelper.saveOne(edited);
            return;
        }
        for (String field : fields()) {
            contact.set(field, edited.get(field));
        }
        contactHelper.updateOne(contact);
    }
}

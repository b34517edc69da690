package kd.hr.heo.opplugin.file;

import kd.hr.heo.business.dbquery.QueryContactData;

/**
 * The save steps of the pre-entry file's emergency-contact editor (heo_contacturg_update), saved
 * like the contact message (ContactMsgSaveOp): the two emergency contacts go into the person's own
 * contact record.
 */
public class ContactUrgenceSaveOp extends ContactMsgSaveOp {

    @Override
    protected String fields() {
        // Only the field list differs; the person check and the heo_contact target come from
        // ContactMsgSaveOp.
        return QueryContactData.URGENCE_FIELDS;
    }
}

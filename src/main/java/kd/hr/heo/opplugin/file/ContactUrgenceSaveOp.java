package kd.hr.heo.opplugin.file;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.heo.business.dbquery.QueryContactData;

/**
 * The save steps of the pre-entry file's emergency-contact editor (heo_contacturg_update), saved
 * like the contact message (ContactMsgSaveOp): the two emergency contacts go into the person's own
 * contact record.
 */
public class ContactUrgenceSaveOp extends ContactMsgSaveOp {

    private static final String[] URGENCE_FIELDS = {"e1name", "e1relation", "e1phone", "e2name", "e2relation", "e2phone"};

    @Override
    protected DynamicObject stored(Long personId) {
        return QueryContactData.queryPerUrgenceInfo(personId);
    }

    @Override
    protected String[] fields() {
        return URGENCE_FIELDS;
    }
}

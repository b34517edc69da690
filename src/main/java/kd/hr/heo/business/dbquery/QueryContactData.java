package kd.hr.heo.business.dbquery;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The contact data of the pre-entry file, heo_contact: one record per onboarding person (named in
 * "person") holding the contact message (phones, e-mail, the live, home and communication
 * addresses as an administrative division plus a detail), the social accounts and the two
 * emergency contacts (e1/e2 name, relation, phone).
 */
public class QueryContactData {

    private static final String CONTACT = "heo_contact";

    /**
     * The contact message fields, as a select list.
     */
    public static final String MSG_FIELDS = "phone,otherphone,peremail,workphone,postcode,telephone,fax,"
        + "live,liveaddress,home,homeaddress,commu,commuaddress,description";

    /**
     * Private, unlike the two other field lists, and read only through queryPerSocialInfo and
     * queryPerContactInfo.
     */
    private static final String SOCIAL_FIELDS = "wechat,qq,blog,facebook,twitter,linkin,yunzhijia,google,"
        + "skype,whatsapp";

    /**
     * The emergency contact fields, as a select list.
     */
    public static final String URGENCE_FIELDS = "e1name,e1relation,e1phone,e2name,e2relation,e2phone";

    /**
     * The person's whole contact record: message, social accounts and emergency contacts; null
     * where the person has none.
     */
    public static DynamicObject queryPerContactInfo(Long personId) {
        // The three field lists are joined with commas into one select list, on top of the
        // "id,person," that query always adds.
        return query(MSG_FIELDS + "," + SOCIAL_FIELDS + "," + URGENCE_FIELDS, personId);
    }

    /**
     * The person's contact record for its message fields (phones, e-mail, addresses), or null.
     */
    public static DynamicObject queryPerMsgInfo(Long personId) {
        return query(MSG_FIELDS, personId);
    }

    /**
     * The person's contact record for its social accounts, or null.
     */
    public static DynamicObject queryPerSocialInfo(Long personId) {
        return query(SOCIAL_FIELDS, personId);
    }

    /**
     * The person's contact record for its emergency contacts, or null.
     */
    public static DynamicObject queryPerUrgenceInfo(Long personId) {
        return query(URGENCE_FIELDS, personId);
    }

    /**
     * Deletes the contact records of the given persons.
     */
    public static void deletePerContactInfo(Long[] personIds) {
        // This goes through PersonRecordHelper, which drops null ids and deletes record by record.
        PersonRecordHelper.deleteByPersons(CONTACT, personIds);
    }

    /**
     * Deletes the contact record of one person.
     */
    public static void deletePerContactInfo(Long personId) {
        // A null person becomes [null], which deleteByPersons drops, so nothing is deleted.
        deletePerContactInfo(new Long[]{personId});
    }

    private static DynamicObject query(String fields, Long personId) {
        // A null person returns null and runs no query.
        if (personId == null) {
            return null;
        }
        // "id" and "person" are always selected, so a returned record can be written back to or
        // deleted by id. Where there is more than one record, queryOne returns one of them.
        return new HRBaseServiceHelper(CONTACT).queryOne("id,person," + fields,
            new QFilter[]{new QFilter(PersonRecordHelper.PERSON, "=", personId)});
    }
}

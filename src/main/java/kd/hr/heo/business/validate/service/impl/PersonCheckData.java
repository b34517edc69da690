package kd.hr.heo.business.validate.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.common.exception.HEOValidateException;
import kd.hr.heo.common.util.CalculateAgeUtil;

/**
 * The data of one onboarding person that the pre-entry checks read. The pages' data that the
 * caller passes in the data map (keyed by the page's form id) is checked as given, unsaved changes
 * included; what the data map does not hold is read from the store.
 * <ul>
 * <li>the onboarding bill (heo_onbrdbill), or the new bill under "heo_onbrdbill";</li>
 * <li>its personal fields from "heo_billbaseinfo_edit" and its entry fields from
 * "heo_billenrollinfo_edit" when given, else from the bill;</li>
 * <li>the personal information (heo_personalinfo, "heo_personalinfo_update");</li>
 * <li>the certificates (heo_percre, "heo_percre_update" or "heo_percre_update_single");</li>
 * <li>the education records (heo_educationexp, "heo_educationexp_update").</li>
 * </ul>
 */
final class PersonCheckData {

    private static final String ONBRD_BILL = "heo_onbrdbill";

    private static final String PERSONAL_INFO = "heo_personalinfo";

    private static final String CERTIFICATE = "heo_percre";

    private static final String EDUCATION = "heo_educationexp";

    private static final String PAGE_BASE_INFO = "heo_billbaseinfo_edit";

    private static final String PAGE_ENROLL_INFO = "heo_billenrollinfo_edit";

    private static final String PAGE_PERSONAL_INFO = "heo_personalinfo_update";

    private static final String PAGE_EDUCATION = "heo_educationexp_update";

    private static final List<String> PAGES_CERTIFICATE = Arrays.asList("heo_percre_update", "heo_percre_update_single");

    /**
     * The certificate type of the mainland resident ID card, whose number holds the birthday.
     */
    private static final long CERT_TYPE_ID_CARD = 1010L;

    /**
     * The onboarding bill id; null or 0 for a bill not saved yet.
     */
    final Long personId;

    private final DynamicObject baseInfo;

    private final DynamicObject enrollInfo;

    private final DynamicObject personalInfo;

    private final List<DynamicObject> certificates;

    private final List<DynamicObject> educations;

    private PersonCheckData(Long personId, DynamicObject baseInfo, DynamicObject enrollInfo,
                            DynamicObject personalInfo, List<DynamicObject> certificates, List<DynamicObject> educations) {
        this.personId = personId;
        this.baseInfo = baseInfo;
        this.enrollInfo = enrollInfo;
        this.personalInfo = personalInfo;
        this.certificates = certificates;
        this.educations = educations;
    }

    /**
     * The data of a stored onboarding person, with the data map's pages over it.
     */
    static PersonCheckData ofPerson(Long personId, Map<String, Object> dataMap) throws HEOValidateException {
        DynamicObject bill = PreEnrollServiceHelper.getPreEenrollInfo(personId);
        if (bill == null) {
            throw new HEOValidateException("no onboarding bill " + personId);
        }
        return of(personId, bill, dataMap);
    }

    /**
     * The data of a new bill, given in the data map under "heo_onbrdbill"; without it, the stored
     * bill of the person.
     */
    static PersonCheckData ofNewBill(Long personId, Map<String, Object> dataMap) throws HEOValidateException {
        DynamicObject bill = firstRecord(dataMap.get(ONBRD_BILL));
        if (bill == null && isSaved(personId)) {
            bill = PreEnrollServiceHelper.getPreEenrollInfo(personId);
        }
        if (bill == null) {
            throw new HEOValidateException("no onboarding bill to check");
        }
        return of(personId, bill, dataMap);
    }

    private static PersonCheckData of(Long personId, DynamicObject bill, Map<String, Object> dataMap) {
        DynamicObject baseInfo = dataMap.containsKey(PAGE_BASE_INFO) ? firstRecord(dataMap.get(PAGE_BASE_INFO)) : null;
        DynamicObject enrollInfo = dataMap.containsKey(PAGE_ENROLL_INFO) ? firstRecord(dataMap.get(PAGE_ENROLL_INFO)) : null;
        DynamicObject personalInfo;
        if (dataMap.containsKey(PAGE_PERSONAL_INFO)) {
            personalInfo = firstRecord(dataMap.get(PAGE_PERSONAL_INFO));
        } else {
            List<DynamicObject> stored = storedRecords(PERSONAL_INFO, personId);
            personalInfo = stored.isEmpty() ? null : stored.get(0);
        }
        List<DynamicObject> certificates = null;
        for (String page : PAGES_CERTIFICATE) {
            if (certificates == null && dataMap.containsKey(page)) {
                certificates = records(dataMap.get(page));
            }
        }
        if (certificates == null) {
            certificates = storedRecords(CERTIFICATE, personId);
        }
        List<DynamicObject> educations = dataMap.containsKey(PAGE_EDUCATION) ? records(dataMap.get(PAGE_EDUCATION))
            : storedRecords(EDUCATION, personId);
        return new PersonCheckData(personId, baseInfo == null ? bill : baseInfo, enrollInfo == null ? bill : enrollInfo,
            personalInfo, certificates, educations);
    }

    /**
     * Whether the person is a saved onboarding bill.
     */
    static boolean isSaved(Long personId) {
        return personId != null && personId.longValue() != 0L;
    }

    String name() {
        String name = text(baseInfo, "name");
        return name != null ? name : text(personalInfo, "name");
    }

    String gender() {
        String gender = text(personalInfo, "gender");
        return gender != null ? gender : text(baseInfo, "gender");
    }

    /**
     * The id of the certificate type: the bill's, else the main certificate's.
     */
    Long certificateTypeId() {
        Long typeId = refId(baseInfo, "certificatetype");
        DynamicObject major = majorCertificate();
        return typeId != null || major == null ? typeId : refId(major, "credentialstype");
    }

    /**
     * The certificate number: the bill's, else the main certificate's.
     */
    String certificateNumber() {
        String number = text(baseInfo, "certificatenumber");
        DynamicObject major = majorCertificate();
        return number != null || major == null ? number : text(major, "code");
    }

    String mobile() {
        String mobile = text(baseInfo, "mobile");
        return mobile != null ? mobile : text(baseInfo, "phone");
    }

    String email() {
        String email = text(baseInfo, "email");
        return email != null ? email : text(baseInfo, "peremail");
    }

    /**
     * The birthday: the personal information's, else the bill's, else the one held in a resident
     * ID number.
     */
    Date birthday() {
        Date birthday = date(personalInfo, "birthday");
        if (birthday == null) {
            birthday = date(baseInfo, "birthday");
        }
        Long typeId = certificateTypeId();
        if (birthday == null && typeId != null && typeId.longValue() == CERT_TYPE_ID_CARD) {
            birthday = CalculateAgeUtil.setBirthday(certificateNumber());
        }
        return birthday;
    }

    Date effectDate() {
        return date(enrollInfo, "effectdate");
    }

    /**
     * A field of the entry information (entry date, organisation, position, job, employee
     * number ...), as text; null when empty.
     */
    String entryField(String field) {
        return text(enrollInfo, field);
    }

    /**
     * The certificate that the bill's number belongs to, else the one marked main, else the only
     * one; null without one.
     */
    DynamicObject majorCertificate() {
        String number = text(baseInfo, "certificatenumber");
        for (DynamicObject certificate : certificates) {
            if (number != null && number.equals(text(certificate, "code"))) {
                return certificate;
            }
        }
        for (DynamicObject certificate : certificates) {
            if ("1".equals(text(certificate, "ismajor")) || "true".equalsIgnoreCase(text(certificate, "ismajor"))) {
                return certificate;
            }
        }
        return certificates.size() == 1 ? certificates.get(0) : null;
    }

    List<DynamicObject> educations() {
        return educations;
    }

    /**
     * The value of a field as trimmed text (the id of a reference, the text of a multilingual
     * value); null when empty.
     */
    static String text(DynamicObject record, String field) {
        if (record == null) {
            return null;
        }
        Object value = record.get(field);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        } else if (value instanceof OrmLocaleValue) {
            value = ((OrmLocaleValue) value).getLocaleValue();
        } else if (value instanceof LocaleString) {
            value = ((LocaleString) value).getLocaleValue();
        }
        String text = value == null ? null : value.toString().trim();
        return text == null || text.isEmpty() ? null : text;
    }

    static Date date(DynamicObject record, String field) {
        Object value = record == null ? null : record.get(field);
        return value instanceof Date ? (Date) value : null;
    }

    private static Long refId(DynamicObject record, String field) {
        String id = text(record, field);
        if (id == null) {
            return null;
        }
        try {
            Long value = Long.valueOf(id);
            return value.longValue() == 0L ? null : value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static QFilter[] byPerson(Long personId) {
        return new QFilter[]{new QFilter("person", "=", personId)};
    }

    private static List<DynamicObject> storedRecords(String entity, Long personId) {
        if (!isSaved(personId)) {
            return Collections.emptyList();
        }
        return Arrays.asList(new HRBaseServiceHelper(entity).loadDynamicObjectArray(byPerson(personId)));
    }

    private static DynamicObject firstRecord(Object value) {
        List<DynamicObject> found = records(value);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The records a data map value holds: a record, or a collection of records (nulls skipped).
     */
    static List<DynamicObject> records(Object value) {
        List<DynamicObject> found = new ArrayList<>();
        if (value instanceof DynamicObject) {
            found.add((DynamicObject) value);
        } else if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                if (element instanceof DynamicObject) {
                    found.add((DynamicObject) element);
                }
            }
        }
        return found;
    }
}

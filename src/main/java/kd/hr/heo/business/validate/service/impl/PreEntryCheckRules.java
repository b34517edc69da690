/*
 * Turns one person's check data into ordered lists of CheckItem, one list per kind of run:
 * registration, handling and a new bill's quick check. Each entry method calls a fixed sequence of
 * private judges, and each judge returns exactly one item. An item is built from PersonCheckData
 * plus, where needed, a query of heo_onbrdbill or hr_personfile, the attachment service or a hers
 * service call. Employee duplicate checks go through EmployeeAnswers, which gathers the answers of
 * one or two calls before turning them into a single item. Handling takes each registration
 * group's status and the material list as arguments, and no state is kept between calls.
 */
package kd.hr.heo.business.validate.service.impl;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.heo.common.checkenum.CheckLevelEnum;
import kd.hr.heo.common.checkenum.CheckStatusEnum;
import kd.hr.heo.common.util.HEOFormatUtils;

/**
 * The pre-entry check rules: which items each check group holds and how each is judged.
 * <p>
 * Registration: 1010 the ID certificate (number format, valid for at least a month), 1020
 * duplicate entry (ID number against the employees and the other persons waiting for entry), 1030
 * mobile and e-mail (format, against the employees and the persons waiting), 1040 employment age
 * (16 or older on the entry date), 1050 completeness (required data, an education record), 1090
 * consistency of the uploaded photos with the entered data.
 * <p>
 * Handling: 1060 entry information (complete, employee number not an employee's), 1070 personal
 * information (complete, ID number not an employee's), OnboardingInformationCheck (the outcome of
 * each registration group), 1080 the entry materials accepted.
 * <p>
 * The employees' ID numbers, mobiles and e-mails are checked by the employee relation module's
 * (hers) onboarding checks; a duplicate with a person who has left is only a warning. The persons
 * waiting for entry are the onboarding bills of entry status "1" (to enter) or "-2" (to take
 * effect); the employees' numbers are those of the effective person files (hr_personfile).
 */
final class PreEntryCheckRules {

    /**
     * The group codes become each stored result's groupcode and the keys of registerStatus and
     * registerTitles. CheckResultStore.toGroups matches rows to groups by this text, so a renamed
     * code leaves older records outside every group until a rerun rewrites their groupcode.
     */
    static final String GROUP_ID_VALIDITY = "1010";

    static final String GROUP_DUPLICATE = "1020";

    static final String GROUP_CONTACT = "1030";

    static final String GROUP_AGE = "1040";

    static final String GROUP_COMPLETENESS = "1050";

    static final String GROUP_CONSISTENCY = "1090";

    static final String GROUP_ENTRY_INFO = "1060";

    static final String GROUP_PERSON_INFO = "1070";

    /**
     * Unlike the numeric codes, this group is filled only by handleItems, with one register_ item
     * per registration group.
     */
    static final String GROUP_REGISTER_INFO = "OnboardingInformationCheck";

    static final String GROUP_MATERIALS = "1080";

    /**
     * The registration groups, in display order.
     */
    static final List<String> REGISTER_GROUPS = Arrays.asList(GROUP_ID_VALIDITY, GROUP_DUPLICATE, GROUP_CONTACT,
        GROUP_AGE, GROUP_COMPLETENESS, GROUP_CONSISTENCY);

    /**
     * The handling groups, in display order.
     */
    static final List<String> HANDLE_GROUPS = Arrays.asList(GROUP_ENTRY_INFO, GROUP_PERSON_INFO, GROUP_REGISTER_INFO,
        GROUP_MATERIALS);

    /**
     * Resource project under which text looks up every message id.
     */
    private static final String PROJECT = "hr-heo-business";

    private static final String ONBRD_BILL = "heo_onbrdbill";

    private static final String PERSON_FILE = "hr_personfile";

    /**
     * Entry statuses that make a bill count as waiting; used as the value list of the "in" filter
     * in waitingPersons.
     */
    private static final String[] WAITING_ENROLL_STATUS = {"1", "-2"};

    /**
     * Compared with the completed years from ageAt, so a person aged exactly 16 on the day passes
     * and one a day short of the sixteenth birthday fails.
     */
    private static final int MIN_EMPLOYMENT_AGE = 16;

    private PreEntryCheckRules() {
    }

    /**
     * The registration check items of the person.
     */
    static List<CheckItem> registerItems(PersonCheckData data) {
        // Eleven items in a fixed order. When they are saved, CheckResultStore.save returns the
        // records in this order and toGroups keeps it inside each group. Every code is distinct,
        // so each item maps to its own stored record.
        List<CheckItem> items = new ArrayList<>();
        // Passing true turns a missing ID number into a weak item to supply instead of a pass.
        items.add(certificateFormat(data, true));
        items.add(certificateValidity(data));
        // Same judge as the handling item 1070_idcard but with its own group and code, so the two
        // are stored as separate records.
        items.add(certificateOfEmployee(data, GROUP_DUPLICATE, "1020_employee"));
        items.add(certificateOfWaiting(data));
        items.add(contactFormat(data, true));
        items.add(contactOfEmployee(data));
        items.add(contactOfWaiting(data));
        items.add(employmentAge(data));
        items.add(requiredData(data));
        items.add(education(data));
        items.add(photoConsistency(data));
        return items;
    }

    /**
     * The handling check items of the person, given the status of each registration group and
     * the entry materials (as the validate service lists them).
     */
    static List<CheckItem> handleItems(PersonCheckData data, Map<String, CheckStatusEnum> registerStatus,
                                       List<Map<String, Object>> materials) {
        // Four handling groups are filled in order: entry information, personal information, one
        // item per registration group, then one item per material.
        List<CheckItem> items = new ArrayList<>();
        items.add(entryInfoComplete(data));
        items.add(employeeNumber(data));
        items.add(personInfoComplete(data));
        // Repeats the employee ID duplicate check under the personal-information group, so a
        // duplicate found after registration still fails this group.
        items.add(certificateOfEmployee(data, GROUP_PERSON_INFO, "1070_idcard"));
        Map<String, String> titles = registerTitles();
        // Iterates REGISTER_GROUPS, not the map, so every registration group gets an item even
        // when registerStatus lacks it.
        for (String group : REGISTER_GROUPS) {
            CheckStatusEnum status = registerStatus.get(group);
            // Codes such as register_1040 stay the same from run to run, so a rerun updates the
            // same stored record and keeps its ignore flag.
            String code = "register_" + group;
            String title = titles.get(group);
            // A missing status counts as passed. A FAIL group becomes a strong failure, while
            // TOSUPPLY and VERIFIABLE pass through as a weak item of the same status. For example,
            // {1040: TOSUPPLY} gives register_1040 a weak TOSUPPLY item and passes the other five.
            if (status == null || status == CheckStatusEnum.PASS) {
                items.add(CheckItem.passed(GROUP_REGISTER_INFO, code, title, CheckLevelEnum.STRONG));
            } else if (status == CheckStatusEnum.FAIL) {
                items.add(CheckItem.failed(GROUP_REGISTER_INFO, code, title, title + "：" + status.getValue()));
            } else {
                items.add(CheckItem.warned(GROUP_REGISTER_INFO, code, title, status, title + "：" + status.getValue()));
            }
        }
        // Each material gives one weak item coded by its id, e.g. attTypeId 42 gives material_42.
        // Only a Boolean TRUE status passes; any other value, an absent one included, leaves a
        // TOSUPPLY item.
        for (Map<String, Object> material : materials) {
            String code = "material_" + material.get("attTypeId");
            String typeName = String.valueOf(material.get("attTypeName"));
            // The item name embeds the material's name while the code uses only its id, so a
            // rename changes the shown name but not the stored record it updates.
            String name = text("{0}已验收", "PreEntryCheckRules_0", typeName);
            if (Boolean.TRUE.equals(material.get("status"))) {
                items.add(CheckItem.passed(GROUP_MATERIALS, code, name, CheckLevelEnum.WEAK));
            } else {
                items.add(CheckItem.warned(GROUP_MATERIALS, code, name, CheckStatusEnum.TOSUPPLY,
                    text("{0}未验收", "PreEntryCheckRules_1", typeName)));
            }
        }
        return items;
    }

    /**
     * The checks of a new pre-entry bill: the formats and duplicates of its ID number, mobile and
     * e-mail. Data not given is not asked for here.
     */
    static List<CheckItem> newEntryItems(PersonCheckData data) {
        // Six items. The validity, age, completeness and photo checks are left out, and both
        // format checks run with their required flag false, so a missing ID number or mobile
        // passes.
        List<CheckItem> items = new ArrayList<>();
        items.add(certificateFormat(data, false));
        items.add(certificateOfEmployee(data, GROUP_DUPLICATE, "1020_employee"));
        items.add(certificateOfWaiting(data));
        items.add(contactFormat(data, false));
        items.add(contactOfEmployee(data));
        items.add(contactOfWaiting(data));
        return items;
    }

    /**
     * The titles of the registration groups.
     */
    static Map<String, String> registerTitles() {
        // Built on every call rather than held in a constant, so each call loads the titles afresh
        // through ResManager. The insertion order follows REGISTER_GROUPS.
        Map<String, String> titles = new LinkedHashMap<>();
        titles.put(GROUP_ID_VALIDITY, text("身份证件有效性", "PreEntryCheckRules_2"));
        titles.put(GROUP_DUPLICATE, text("重复入职检测", "PreEntryCheckRules_3"));
        titles.put(GROUP_CONTACT, text("手机邮箱检测", "PreEntryCheckRules_4"));
        titles.put(GROUP_AGE, text("就业年龄合法性", "PreEntryCheckRules_5"));
        titles.put(GROUP_COMPLETENESS, text("信息完整度检测", "PreEntryCheckRules_6"));
        titles.put(GROUP_CONSISTENCY, text("信息一致性检测", "PreEntryCheckRules_7"));
        return titles;
    }

    /**
     * Format check of the ID number: a non-empty message returned by HEOFormatUtils.certfTypeCheck
     * becomes a strong failure carrying that message, and a null or empty message passes.
     */
    private static CheckItem certificateFormat(PersonCheckData data, boolean requireNumber) {
        String code = "1010_format";
        String name = text("身份证件号码格式正确", "PreEntryCheckRules_8");
        String number = data.certificateNumber();
        if (number == null) {
            return requireNumber ? CheckItem.warned(GROUP_ID_VALIDITY, code, name, CheckStatusEnum.TOSUPPLY,
                text("未填写身份证件号码", "PreEntryCheckRules_9"))
                : CheckItem.passed(GROUP_ID_VALIDITY, code, name, CheckLevelEnum.STRONG);
        }
        Long typeId = data.certificateTypeId();
        // The type id goes in as decimal text, or as null when neither the bill nor the main
        // certificate gives a type.
        String message = HEOFormatUtils.certfTypeCheck(typeId == null ? null : typeId.toString(), number);
        if (message != null && !message.isEmpty()) {
            return CheckItem.failed(GROUP_ID_VALIDITY, code, name, message);
        }
        return CheckItem.passed(GROUP_ID_VALIDITY, code, name, CheckLevelEnum.STRONG);
    }

    /**
     * Judged on the main certificate only. No certificate, no expiration date, or a permanent flag
     * of "1" or "true" all pass.
     */
    private static CheckItem certificateValidity(PersonCheckData data) {
        String code = "1010_validity";
        String name = text("身份证件在一个月内有效", "PreEntryCheckRules_10");
        DynamicObject certificate = data.majorCertificate();
        String permanent = PersonCheckData.text(certificate, "ispermanent");
        Date expiration = PersonCheckData.date(certificate, "expirationdate");
        if (expiration == null || "1".equals(permanent) || "true".equalsIgnoreCase(permanent)) {
            return CheckItem.passed(GROUP_ID_VALIDITY, code, name, CheckLevelEnum.WEAK);
        }
        // Midnight of today in the default time zone, so a certificate expiring today is not yet
        // expired and falls into the one-month warning below.
        Calendar today = startOfToday();
        String day = new SimpleDateFormat("yyyy-MM-dd").format(expiration);
        // An expiration before today's midnight means expired: a strong failure naming the day.
        if (expiration.before(today.getTime())) {
            return CheckItem.failed(GROUP_ID_VALIDITY, code, name, text("身份证件已于{0}过期", "PreEntryCheckRules_11", day));
        }
        // Cloned so that today stays unchanged. Calendar.add clamps the day, so from the 31st a
        // one-month step into a 30-day month lands on the 30th.
        Calendar inAMonth = (Calendar) today.clone();
        inAMonth.add(Calendar.MONTH, 1);
        // Expiring within the month is only a weak TOSUPPLY item; expiring on or after the month's
        // end passes.
        if (expiration.before(inAMonth.getTime())) {
            return CheckItem.warned(GROUP_ID_VALIDITY, code, name, CheckStatusEnum.TOSUPPLY,
                text("身份证件将于{0}到期，有效期不足一个月", "PreEntryCheckRules_12", day));
        }
        return CheckItem.passed(GROUP_ID_VALIDITY, code, name, CheckLevelEnum.WEAK);
    }

    /**
     * Without an ID number the hers service is not called and the item passes. Otherwise one call
     * with the bill id, type id and number decides the item through EmployeeAnswers.
     */
    private static CheckItem certificateOfEmployee(PersonCheckData data, String group, String code) {
        String name = text("通过身份证件号码和当前在职员工比对查重", "PreEntryCheckRules_13");
        String number = data.certificateNumber();
        if (number == null) {
            return CheckItem.passed(group, code, name, CheckLevelEnum.STRONG);
        }
        EmployeeAnswers answers = new EmployeeAnswers();
        // personId may be null or 0 for a bill not saved yet; it is passed as given.
        answers.ask("validateIDCardHEO", data.personId, data.certificateTypeId(), number);
        return answers.toItem(group, code, name);
    }

    /**
     * Any other waiting bill with the same ID number fails the item strongly, listing every match;
     * two matches give their two names joined by the enumeration comma.
     */
    private static CheckItem certificateOfWaiting(PersonCheckData data) {
        String code = "1020_preentry";
        String name = text("通过身份证件号码和其他待入职的预入职人员比对查重", "PreEntryCheckRules_14");
        String number = data.certificateNumber();
        List<String> names = number == null ? new ArrayList<>() : waitingPersons(data, "certificatenumber", number);
        if (names.isEmpty()) {
            return CheckItem.passed(GROUP_DUPLICATE, code, name, CheckLevelEnum.STRONG);
        }
        return CheckItem.failed(GROUP_DUPLICATE, code, name,
            text("身份证件号码与待入职人员{0}重复", "PreEntryCheckRules_15", String.join("、", names)));
    }

    /**
     * Only the values that are given are format-checked, and a bad mobile and a bad e-mail are
     * joined into one description. A format error takes precedence over a missing mobile, and a
     * missing e-mail is never reported.
     */
    private static CheckItem contactFormat(PersonCheckData data, boolean requireMobile) {
        String code = "1030_format";
        String name = text("手机号码和邮箱录入格式符合规范", "PreEntryCheckRules_16");
        String mobile = data.mobile();
        String email = data.email();
        List<String> errors = new ArrayList<>();
        if (mobile != null && !HEOFormatUtils.checkPhone(mobile)) {
            errors.add(text("手机号码格式不正确", "PreEntryCheckRules_17"));
        }
        if (email != null && !HEOFormatUtils.checkEmail(email)) {
            errors.add(text("邮箱格式不正确", "PreEntryCheckRules_18"));
        }
        if (!errors.isEmpty()) {
            return CheckItem.failed(GROUP_CONTACT, code, name, String.join("；", errors));
        }
        // Only registration sets requireMobile, so a new bill without a mobile passes.
        if (mobile == null && requireMobile) {
            return CheckItem.warned(GROUP_CONTACT, code, name, CheckStatusEnum.TOSUPPLY,
                text("未填写手机号码", "PreEntryCheckRules_19"));
        }
        return CheckItem.passed(GROUP_CONTACT, code, name, CheckLevelEnum.STRONG);
    }

    /**
     * Up to two calls share one EmployeeAnswers, so a mobile duplicate and an e-mail duplicate end
     * in a single item. With neither value given, no call is made and the item passes.
     */
    private static CheckItem contactOfEmployee(PersonCheckData data) {
        String name = text("手机号和邮箱与当前在职员工比对查重", "PreEntryCheckRules_20");
        EmployeeAnswers answers = new EmployeeAnswers();
        if (data.mobile() != null) {
            answers.ask("validatePhoneHEO", data.personId, data.mobile());
        }
        if (data.email() != null) {
            answers.ask("validateEmailHEO", data.personId, data.email());
        }
        return answers.toItem(GROUP_CONTACT, "1030_employee", name);
    }

    /**
     * Mobile and e-mail are queried separately, and either duplicate fails the item strongly; when
     * both match, both messages are joined.
     */
    private static CheckItem contactOfWaiting(PersonCheckData data) {
        String code = "1030_preentry";
        String name = text("手机号和邮箱与其他待入职的预入职人员比对查重", "PreEntryCheckRules_21");
        List<String> errors = new ArrayList<>();
        if (data.mobile() != null) {
            List<String> names = waitingPersons(data, "mobile", data.mobile());
            if (!names.isEmpty()) {
                errors.add(text("手机号码与待入职人员{0}重复", "PreEntryCheckRules_22", String.join("、", names)));
            }
        }
        if (data.email() != null) {
            List<String> names = waitingPersons(data, "email", data.email());
            if (!names.isEmpty()) {
                errors.add(text("邮箱与待入职人员{0}重复", "PreEntryCheckRules_23", String.join("、", names)));
            }
        }
        if (errors.isEmpty()) {
            return CheckItem.passed(GROUP_CONTACT, code, name, CheckLevelEnum.STRONG);
        }
        return CheckItem.failed(GROUP_CONTACT, code, name, String.join("；", errors));
    }

    /**
     * Age is measured on the entry effective date, or on today when the bill has none. A missing
     * birthday, after the fallback to a resident ID number, is a weak item to supply.
     */
    private static CheckItem employmentAge(PersonCheckData data) {
        String code = "1040_age";
        String name = text("最小就业年龄必须大于16岁", "PreEntryCheckRules_24");
        Date birthday = data.birthday();
        if (birthday == null) {
            return CheckItem.warned(GROUP_AGE, code, name, CheckStatusEnum.TOSUPPLY,
                text("未填写出生日期，无法判断就业年龄", "PreEntryCheckRules_25"));
        }
        Date day = data.effectDate() == null ? new Date() : data.effectDate();
        // ageAt returns completed years: a person whose sixteenth birthday falls one day after the
        // entry day is 15 and fails.
        if (ageAt(birthday, day) < MIN_EMPLOYMENT_AGE) {
            return CheckItem.failed(GROUP_AGE, code, name, text("入职时未满16周岁", "PreEntryCheckRules_26"));
        }
        return CheckItem.passed(GROUP_AGE, code, name, CheckLevelEnum.STRONG);
    }

    /**
     * Registration completeness is weak: missing fields are listed in this order in one TOSUPPLY
     * description. The birthday counts as given when data.birthday() derives it from a resident ID
     * number, and an e-mail is not required.
     */
    private static CheckItem requiredData(PersonCheckData data) {
        String code = "1050_required";
        String name = text("系统要求必填信息都补充完整", "PreEntryCheckRules_27");
        List<String> missing = new ArrayList<>();
        addIfMissing(missing, data.name(), text("姓名", "PreEntryCheckRules_28"));
        addIfMissing(missing, data.gender(), text("性别", "PreEntryCheckRules_29"));
        addIfMissing(missing, data.birthday(), text("出生日期", "PreEntryCheckRules_30"));
        addIfMissing(missing, data.mobile(), text("手机号码", "PreEntryCheckRules_31"));
        addIfMissing(missing, data.certificateTypeId(), text("证件类型", "PreEntryCheckRules_32"));
        addIfMissing(missing, data.certificateNumber(), text("证件号码", "PreEntryCheckRules_33"));
        if (missing.isEmpty()) {
            return CheckItem.passed(GROUP_COMPLETENESS, code, name, CheckLevelEnum.WEAK);
        }
        return CheckItem.warned(GROUP_COMPLETENESS, code, name, CheckStatusEnum.TOSUPPLY,
            text("以下信息未填写：{0}", "PreEntryCheckRules_34", String.join("、", missing)));
    }

    /**
     * Any education record passes, whatever its fields hold. An empty list, including an unsaved
     * bill with no page data, is a weak item to supply.
     */
    private static CheckItem education(PersonCheckData data) {
        String code = "1050_education";
        String name = text("教育经历有至少一条数据", "PreEntryCheckRules_35");
        if (data.educations().isEmpty()) {
            return CheckItem.warned(GROUP_COMPLETENESS, code, name, CheckStatusEnum.TOSUPPLY,
                text("未填写教育经历", "PreEntryCheckRules_36"));
        }
        return CheckItem.passed(GROUP_COMPLETENESS, code, name, CheckLevelEnum.WEAK);
    }

    /**
     * Photos cannot be recognised here: uploaded ones are left to a person to compare with the
     * entered data (VERIFIABLE); without uploaded photos there is nothing to compare.
     */
    private static CheckItem photoConsistency(PersonCheckData data) {
        String code = "1090_image";
        String name = text("上传的照片与所填写的信息一致", "PreEntryCheckRules_37");
        int uploaded;
        try {
            // Attachments are read from the heo_infocollection form's attachmentpanel under the
            // bill id; a null list counts as none.
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("heo_infocollection",
                data.personId, "attachmentpanel");
            uploaded = attachments == null ? 0 : attachments.size();
        } catch (RuntimeException e) {
            return CheckItem.warned(GROUP_CONSISTENCY, code, name, CheckStatusEnum.VERIFIABLE,
                text("无法读取上传的附件，请人工核对照片与所填写的信息是否一致：{0}", "PreEntryCheckRules_38", e.getMessage()));
        }
        if (uploaded == 0) {
            return CheckItem.passed(GROUP_CONSISTENCY, code, name, CheckLevelEnum.WEAK);
        }
        // The count is only reported: three attachments give a VERIFIABLE item mentioning 3.
        return CheckItem.warned(GROUP_CONSISTENCY, code, name, CheckStatusEnum.VERIFIABLE,
            text("已上传{0}个附件，照片内容无法自动识别，请人工核对与所填写的信息是否一致", "PreEntryCheckRules_39",
                String.valueOf(uploaded)));
    }

    /**
     * Unlike the weak completeness check of registration, a missing entry field here is a strong
     * failure of the entry-information group.
     */
    private static CheckItem entryInfoComplete(PersonCheckData data) {
        String code = "1060_required";
        String name = text("入职信息是否完整", "PreEntryCheckRules_40");
        List<String> missing = new ArrayList<>();
        addIfMissing(missing, data.effectDate(), text("预入职日期", "PreEntryCheckRules_41"));
        addIfMissing(missing, data.entryField("aadminorg"), text("行政组织", "PreEntryCheckRules_42"));
        String position = data.entryField("aposition");
        // Either a position or a job satisfies this requirement; the field is listed as missing
        // only when both are empty.
        addIfMissing(missing, position != null ? position : data.entryField("ajob"), text("岗位或职位", "PreEntryCheckRules_43"));
        addIfMissing(missing, data.entryField("alaborreltype"), text("用工关系类型", "PreEntryCheckRules_44"));
        if (missing.isEmpty()) {
            return CheckItem.passed(GROUP_ENTRY_INFO, code, name, CheckLevelEnum.STRONG);
        }
        return CheckItem.failed(GROUP_ENTRY_INFO, code, name,
            text("入职信息不完整，未填写：{0}", "PreEntryCheckRules_45", String.join("、", missing)));
    }

    /**
     * Without an employee number the item passes without a query.
     */
    private static CheckItem employeeNumber(PersonCheckData data) {
        String code = "1060_empnumber";
        String name = text("通过工号和当前在职员工比对查重", "PreEntryCheckRules_46");
        String empNumber = data.entryField("empnumber");
        if (empNumber == null) {
            return CheckItem.passed(GROUP_ENTRY_INFO, code, name, CheckLevelEnum.STRONG);
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("empnumber", "=", empNumber));
        // Only effective person files count. When the bill is saved, files whose onbrd is this
        // bill are excluded, so the person's own file does not match itself.
        filters.add(new QFilter("filestatus", "=", "effective"));
        if (PersonCheckData.isSaved(data.personId)) {
            filters.add(new QFilter("onbrd", "!=", data.personId));
        }
        DynamicObject[] files = new HRBaseServiceHelper(PERSON_FILE).query("id,name", filters.toArray(new QFilter[0]));
        if (files.length == 0) {
            return CheckItem.passed(GROUP_ENTRY_INFO, code, name, CheckLevelEnum.STRONG);
        }
        // Only the first matching file is named, even when several share the number.
        return CheckItem.failed(GROUP_ENTRY_INFO, code, name, text("工号{0}与在职员工{1}重复", "PreEntryCheckRules_47",
            empNumber, String.valueOf(PersonCheckData.text(files[0], "name"))));
    }

    /**
     * A strong failure of the personal-information group; unlike 1050, the birthday is not
     * required here.
     */
    private static CheckItem personInfoComplete(PersonCheckData data) {
        String code = "1070_required";
        String name = text("个人信息是否完整", "PreEntryCheckRules_48");
        List<String> missing = new ArrayList<>();
        addIfMissing(missing, data.name(), text("姓名", "PreEntryCheckRules_28"));
        addIfMissing(missing, data.gender(), text("性别", "PreEntryCheckRules_29"));
        addIfMissing(missing, data.certificateTypeId(), text("证件类型", "PreEntryCheckRules_32"));
        addIfMissing(missing, data.certificateNumber(), text("证件号码", "PreEntryCheckRules_33"));
        addIfMissing(missing, data.mobile(), text("手机号码", "PreEntryCheckRules_31"));
        if (missing.isEmpty()) {
            return CheckItem.passed(GROUP_PERSON_INFO, code, name, CheckLevelEnum.STRONG);
        }
        return CheckItem.failed(GROUP_PERSON_INFO, code, name,
            text("个人信息不完整，未填写：{0}", "PreEntryCheckRules_49", String.join("、", missing)));
    }

    /**
     * The names of the other persons waiting for entry whose bill holds the value in the field.
     */
    private static List<String> waitingPersons(PersonCheckData data, String field, String value) {
        // Queries bills that hold the same value and have a waiting entry status. A saved bill
        // excludes itself by id, while a new bill with an id of null or 0 has nothing to exclude.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(field, "=", value));
        filters.add(new QFilter("enrollstatus", "in", WAITING_ENROLL_STATUS));
        if (PersonCheckData.isSaved(data.personId)) {
            filters.add(new QFilter("id", "!=", data.personId));
        }
        DynamicObject[] bills = new HRBaseServiceHelper(ONBRD_BILL).query("id,name", filters.toArray(new QFilter[0]));
        List<String> names = new ArrayList<>();
        for (DynamicObject bill : bills) {
            String billName = PersonCheckData.text(bill, "name");
            // A bill without a name is listed by its primary key.
            names.add(billName == null ? String.valueOf(bill.getPkValue()) : billName);
        }
        return names;
    }

    /**
     * Completed years: the year difference, less one when the day's month and day come before the
     * birthday's. A birthday on the 20th of a month checked on the 19th of that month 16 years
     * later gives 16 − 1 = 15. A 29 February birthday counts as reached on 1 March of a common
     * year.
     */
    private static int ageAt(Date birthday, Date day) {
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        Calendar at = Calendar.getInstance();
        at.setTime(day);
        int age = at.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (at.get(Calendar.MONTH) < birth.get(Calendar.MONTH) || (at.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
            && at.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /**
     * Today at 00:00:00.000 in the default time zone, used as the lower boundary of the validity
     * check.
     */
    private static Calendar startOfToday() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today;
    }

    /**
     * Only null counts as missing; the PersonCheckData getters already turn blank text into null.
     */
    private static void addIfMissing(List<String> missing, Object value, String label) {
        if (value == null) {
            missing.add(label);
        }
    }

    /**
     * Loads the message by resource id, with the given text as its default. MessageFormat runs
     * only when arguments are given, so messages without arguments keep any braces or quotes
     * literally.
     */
    private static String text(String text, String resId, Object... args) {
        String loaded = ResManager.loadKDString(text, resId, PROJECT, new Object[0]);
        return args.length == 0 ? loaded : MessageFormat.format(loaded, args);
    }

    /**
     * The answers of the hers onboarding checks for one item: a duplicate of an employee fails
     * the item, a duplicate of a person who has left only warns, and a check that could not be
     * called leaves the item to be verified by hand.
     */
    private static final class EmployeeAnswers {

        /**
         * Messages of answers that report a duplicate not flagged as a person who has left.
         */
        private final List<String> duplicates = new ArrayList<>();

        /**
         * Messages of answers flagged isQuit "Y".
         */
        private final List<String> quits = new ArrayList<>();

        /**
         * Messages recorded for calls that threw.
         */
        private final List<String> unchecked = new ArrayList<>();

        /**
         * Calls IHERSService of the hers app by method name. A thrown RuntimeException records an
         * unchecked message and returns, and a null or empty map means no duplicate. Any other
         * answer is filed under its isQuit flag with its msg.
         */
        void ask(String methodName, Object... args) {
            Map<String, Object> answer;
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeHRService("hers",
                    "IHERSService", methodName, args);
                answer = result;
            } catch (RuntimeException e) {
                unchecked.add(text("员工查重服务调用失败，请人工核对：{0}", "PreEntryCheckRules_50", e.getMessage()));
                return;
            }
            if (answer == null || answer.isEmpty()) {
                return;
            }
            String msg = String.valueOf(answer.get("msg"));
            if ("Y".equals(answer.get("isQuit"))) {
                quits.add(msg);
            } else {
                duplicates.add(msg);
            }
        }

        /**
         * Precedence is duplicate, then left person, then unchecked, then pass. A mobile duplicate
         * plus an e-mail answer flagged isQuit gives a strong failure listing both, duplicates
         * first. Unchecked messages are dropped whenever any answer was found.
         */
        CheckItem toItem(String group, String code, String name) {
            if (!duplicates.isEmpty()) {
                List<String> all = new ArrayList<>(duplicates);
                all.addAll(quits);
                return CheckItem.failed(group, code, name, String.join("；", all));
            }
            if (!quits.isEmpty()) {
                return CheckItem.warnedQuit(group, code, name, String.join("；", quits));
            }
            if (!unchecked.isEmpty()) {
                return CheckItem.warned(group, code, name, CheckStatusEnum.VERIFIABLE, String.join("；", unchecked));
            }
            return CheckItem.passed(group, code, name, CheckLevelEnum.STRONG);
        }
    }
}

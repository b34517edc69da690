/*
 * Checks an onboarding person's data against the pre-entry rules for the register, handle and
 * new-entry steps. Register and handle checks read the person id and the "dataMap" pages from the
 * request and refuse a person that PersonCheckData.isSaved rejects. They build the check data, run
 * the step's rules, save the rows with the org and type ids through CheckResultStore, and return
 * them grouped. The handle check runs and saves the register check again before it runs its own
 * rules. The count and list methods only read the stored register rows. New-entry checks save
 * nothing.
 */
package kd.hr.heo.business.validate.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.heo.business.validate.service.IPreEntryValidateService;
import kd.hr.heo.common.checkenum.CheckStatusEnum;
import kd.hr.heo.common.checkenum.SegmentEnum;
import kd.hr.heo.common.exception.HEOValidateException;

/**
 * The pre-entry validate service: runs the check rules of {@link PreEntryCheckRules} on the
 * person's data, keeps the registration and handling results in heo_checkresult (so the user's
 * ignore flags last) and reads the entry materials of {@link EntryMaterials}.
 */
public class PreEntryValidateServiceImpl implements IPreEntryValidateService {

    private static final String PARAM_PERSON = "personId";

    private static final String PARAM_ORG = "org";

    private static final String PARAM_TYPE = "typeId";

    private static final String PARAM_DATA = "dataMap";

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Map<String, Object>> getRegisterCheckResult(Map<String, Object> params) throws HEOValidateException {
        Long personId = personId(params);
        PersonCheckData data = PersonCheckData.ofPerson(personId, dataMap(params));
        List<DynamicObject> rows = runRegister(personId, params, data);
        return CheckResultStore.toGroups(PreEntryCheckRules.REGISTER_GROUPS, rows);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Integer> getRegisterCheckCount(Map<String, Object> params) throws HEOValidateException {
        // Reads only the stored register rows, so the counts reflect the last register or handle
        // check. Any status other than PASS, FAIL or TOSUPPLY counts as verifiable. checkTypeCount
        // counts distinct group codes, so rows in groups A, A and B give 2.
        List<DynamicObject> rows = CheckResultStore.load(personId(params), SegmentEnum.REGISTER.getName());
        int pass = 0;
        int toSupply = 0;
        int fail = 0;
        int verifiable = 0;
        Set<String> groups = new HashSet<>();
        for (DynamicObject row : rows) {
            groups.add(row.getString("groupcode"));
            CheckStatusEnum status = CheckResultStore.itemStatus(row);
            if (status == CheckStatusEnum.PASS) {
                pass++;
            } else if (status == CheckStatusEnum.FAIL) {
                fail++;
            } else if (status == CheckStatusEnum.TOSUPPLY) {
                toSupply++;
            } else {
                verifiable++;
            }
        }
        Map<String, Integer> counts = new HashMap<>(8);
        counts.put("checkItemCount", Integer.valueOf(rows.size()));
        counts.put("passCount", Integer.valueOf(pass));
        counts.put("toSupplyCount", Integer.valueOf(toSupply));
        counts.put("failCount", Integer.valueOf(fail));
        counts.put("verifiableCount", Integer.valueOf(verifiable));
        counts.put("checkTypeCount", Integer.valueOf(groups.size()));
        return counts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Map<String, Object>> getRegisterCheckList(Map<String, Object> params) throws HEOValidateException {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : CheckResultStore.load(personId(params), SegmentEnum.REGISTER.getName())) {
            CheckStatusEnum status = CheckResultStore.itemStatus(row);
            Map<String, Object> item = new HashMap<>(4);
            item.put("status", status.getName());
            // A passed row shows the item's name; any other status shows its description, which
            // explains what is missing or wrong.
            item.put("msg", status == CheckStatusEnum.PASS ? row.getString("itemname") : row.getString("description"));
            list.add(item);
        }
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Map<String, Object>> getHandleCheckResult(Map<String, Object> params) throws HEOValidateException {
        Long personId = personId(params);
        PersonCheckData data = PersonCheckData.ofPerson(personId, dataMap(params));
        Map<String, Map<String, Object>> registerResult = CheckResultStore.toGroups(PreEntryCheckRules.REGISTER_GROUPS,
            runRegister(personId, params, data));
        // The LinkedHashMap keeps the register groups in their returned order. The cast relies on
        // each group map holding a CheckStatusEnum under "status".
        Map<String, CheckStatusEnum> registerStatus = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> group : registerResult.entrySet()) {
            registerStatus.put(group.getKey(), (CheckStatusEnum) group.getValue().get("status"));
        }
        // The handle rules see each register group's status and the person's entry materials, so
        // register outcomes can decide handle items.
        List<CheckItem> items = PreEntryCheckRules.handleItems(data, registerStatus, EntryMaterials.items(personId));
        // The handle rows are saved under the HANDLE segment with the same org and type ids that
        // the register rows use.
        List<DynamicObject> rows = CheckResultStore.save(personId, SegmentEnum.HANDLE.getName(), id(params.get(PARAM_ORG)),
            id(params.get(PARAM_TYPE)), items);
        return CheckResultStore.toGroups(PreEntryCheckRules.HANDLE_GROUPS, rows);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Map<String, Object>> getAttachCheckItem(Map<String, Object> params) throws HEOValidateException {
        return EntryMaterials.items(personId(params));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long updateAttachCollStatus(Map<String, Object> params) {
        Object status = params.get("status");
        // A missing status becomes 0. Non-numeric text makes Integer.parseInt throw
        // NumberFormatException.
        return EntryMaterials.updateStatus(id(params.get(PARAM_PERSON)), id(params.get("attachTypeId")), id(params.get("id")),
            status == null ? 0 : Integer.parseInt(status.toString()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void ignoreItemValidate(Map<String, Object> params) {
        Long resultId = id(params.get("resultId"));
        Object isIgnore = params.get("isIgnore");
        // A missing or unreadable result id makes the call do nothing, with no error. A missing
        // isIgnore is stored as 0.
        if (resultId != null) {
            CheckResultStore.ignore(resultId, isIgnore == null ? 0 : Integer.parseInt(isIgnore.toString()));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Map<String, Object>> getNewEntryCheckResult(Map<String, Object> params) throws HEOValidateException {
        // This path skips personId(), so an unsaved or absent person is allowed here and the id
        // may be null.
        PersonCheckData data = PersonCheckData.ofNewBill(id(params.get(PARAM_PERSON)), dataMap(params));
        List<Map<String, Object>> failures = new ArrayList<>();
        for (CheckItem item : PreEntryCheckRules.newEntryItems(data)) {
            // Only failing items are returned, so an empty list means every new-entry rule passed.
            if (!item.passed) {
                Map<String, Object> failure = new HashMap<>(8);
                failure.put("code", item.code);
                failure.put("msg", item.desc);
                failure.put("level", item.level.getName());
                failure.put("isQuit", item.isQuit);
                failures.add(failure);
            }
        }
        return failures;
    }

    /**
     * {@inheritDoc}
     * <p>
     * A page is filled in when its data holds at least one record.
     */
    @Override
    public Map<String, Object> getNewEntryCheckResultByPage(Map<String, Object> params) throws HEOValidateException {
        Map<String, Object> result = new LinkedHashMap<>();
        // A page counts as filled when PersonCheckData.records finds at least one record in it. A
        // request without a dataMap gives an empty result.
        for (Map.Entry<String, Object> page : dataMap(params).entrySet()) {
            result.put(page.getKey(), Boolean.valueOf(!PersonCheckData.records(page.getValue()).isEmpty()));
        }
        return result;
    }

    /**
     * Saves the register items under the REGISTER segment and returns the saved rows. Both the
     * register and handle checks go through this method.
     */
    private List<DynamicObject> runRegister(Long personId, Map<String, Object> params, PersonCheckData data) {
        return CheckResultStore.save(personId, SegmentEnum.REGISTER.getName(), id(params.get(PARAM_ORG)),
            id(params.get(PARAM_TYPE)), PreEntryCheckRules.registerItems(data));
    }

    private static Long personId(Map<String, Object> params) throws HEOValidateException {
        Long personId = id(params.get(PARAM_PERSON));
        if (!PersonCheckData.isSaved(personId)) {
            // Raised when isSaved rejects the id, which includes an id that id() could not read.
            throw new HEOValidateException("the check needs the onboarding person (personId)");
        }
        return personId;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> dataMap(Map<String, Object> params) {
        Object dataMap = params.get(PARAM_DATA);
        // A missing or non-map value becomes an empty map, so the rules see no pages instead of
        // failing on null.
        return dataMap instanceof Map ? (Map<String, Object>) dataMap : Collections.<String, Object>emptyMap();
    }

    /**
     * An id given as a number, a text or a record; null when missing or not a number.
     */
    private static Long id(Object value) {
        // A record stands for its primary key, which then goes through the same conversion.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            // Any Number is truncated by longValue, so 3.9 gives 3.
            return Long.valueOf(((Number) value).longValue());
        }
        // A collection is refused even if it holds a single id.
        if (value == null || value instanceof Collection) {
            return null;
        }
        try {
            // Text is trimmed before parsing, so " 42 " gives 42 and "abc" gives null.
            return Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

package kd.hr.heo.business.validate.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.heo.common.checkenum.CheckLevelEnum;
import kd.hr.heo.common.checkenum.CheckStatusEnum;

/**
 * The stored pre-entry check results, heo_checkresult: one record per onboarding person
 * ("person", the bill id), segment and check item ("itemcode"), with its group ("groupcode"),
 * name ("itemname"), level, status ("Y" passed, "N" not), the group status of a weak failure
 * ("failstatus": "tosupply" or "verifiable"), the description, whether the user ignores the
 * failure ("isignore" 1 or 0), the org and onboarding type checked for and the check time. A new
 * run updates the records of its items and keeps their ignore flags.
 */
final class CheckResultStore {

    private static final String CHECK_RESULT = "heo_checkresult";

    private static final String FLAG_YES = "Y";

    private static final String FLAG_NO = "N";

    private static final int CODE_IGNORE = 1;

    private static final String SELECT = "id,person,segment,groupcode,itemcode,itemname,level,status,failstatus,"
        + "description,isignore,org,onbrdtype,checktime";

    private CheckResultStore() {
    }

    /**
     * Stores the items of one run of the segment's checks for the person and returns their
     * records, in the items' order.
     */
    static List<DynamicObject> save(Long personId, String segment, Long org, Long typeId, List<CheckItem> items) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(CHECK_RESULT);
        Map<String, DynamicObject> stored = new HashMap<>();
        for (DynamicObject row : load(personId, segment)) {
            stored.put(row.getString("itemcode"), row);
        }
        Date now = new Date();
        List<DynamicObject> rows = new ArrayList<>(items.size());
        for (CheckItem item : items) {
            DynamicObject row = stored.get(item.code);
            if (row == null) {
                row = serviceHelper.generateEmptyDynamicObject();
                row.set("person", personId);
                row.set("segment", segment);
                row.set("itemcode", item.code);
                row.set("isignore", Integer.valueOf(0));
            }
            row.set("groupcode", item.group);
            row.set("itemname", item.name);
            row.set("level", item.level.getName());
            row.set("status", item.passed ? FLAG_YES : FLAG_NO);
            row.set("failstatus", item.passed ? null : item.failStatus.getName());
            row.set("description", item.desc);
            row.set("org", org);
            row.set("onbrdtype", typeId);
            row.set("checktime", now);
            rows.add(row);
        }
        serviceHelper.save(rows.toArray(new DynamicObject[0]));
        return rows;
    }

    /**
     * The stored results of the segment's checks for the person.
     */
    static List<DynamicObject> load(Long personId, String segment) {
        QFilter[] filters = {new QFilter("person", "=", personId), new QFilter("segment", "=", segment)};
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : new HRBaseServiceHelper(CHECK_RESULT).query(SELECT, filters, "id")) {
            rows.add(row);
        }
        return rows;
    }

    /**
     * Sets whether the user ignores the failure of one stored result.
     */
    static void ignore(Long resultId, int isIgnore) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(CHECK_RESULT);
        DynamicObject row = serviceHelper.loadSingle(resultId);
        if (row != null) {
            row.set("isignore", Integer.valueOf(isIgnore));
            serviceHelper.saveOne(row);
        }
    }

    /**
     * The check result by group, in the groups' order: each group's "status" and "itemList".
     */
    static Map<String, Map<String, Object>> toGroups(List<String> groups, List<DynamicObject> rows) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (String group : groups) {
            List<DynamicObject> groupRows = new ArrayList<>();
            List<Map<String, Object>> itemList = new ArrayList<>();
            for (DynamicObject row : rows) {
                if (group.equals(row.getString("groupcode"))) {
                    groupRows.add(row);
                    itemList.add(toItem(row));
                }
            }
            Map<String, Object> groupResult = new HashMap<>(4);
            groupResult.put("status", groupStatus(groupRows));
            groupResult.put("itemList", itemList);
            result.put(group, groupResult);
        }
        return result;
    }

    /**
     * One result as the check pages read it.
     */
    private static Map<String, Object> toItem(DynamicObject row) {
        Map<String, Object> item = new HashMap<>(8);
        item.put("id", Long.valueOf(row.getLong("id")));
        item.put("code", row.getString("itemcode"));
        item.put("name", row.getString("itemname"));
        item.put("level", row.getString("level"));
        item.put("status", row.getString("status"));
        item.put("isIgnore", Integer.valueOf(row.getInt("isignore")));
        item.put("desc", row.getString("description"));
        return item;
    }

    /**
     * The status of a group: FAIL with a strong failure; otherwise TOSUPPLY with a failure to
     * supply that is not ignored, VERIFIABLE with only failures to verify that are not ignored;
     * otherwise PASS.
     */
    static CheckStatusEnum groupStatus(List<DynamicObject> rows) {
        CheckStatusEnum status = CheckStatusEnum.PASS;
        for (DynamicObject row : rows) {
            CheckStatusEnum itemStatus = itemStatus(row);
            if (itemStatus == CheckStatusEnum.FAIL) {
                return CheckStatusEnum.FAIL;
            }
            if (itemStatus == CheckStatusEnum.TOSUPPLY
                || (itemStatus == CheckStatusEnum.VERIFIABLE && status == CheckStatusEnum.PASS)) {
                status = itemStatus;
            }
        }
        return status;
    }

    /**
     * The status of one result: PASS when it passed or its weak failure is ignored, FAIL for a
     * strong failure, else the group status of its weak failure.
     */
    static CheckStatusEnum itemStatus(DynamicObject row) {
        if (FLAG_YES.equals(row.getString("status"))) {
            return CheckStatusEnum.PASS;
        }
        if (CheckLevelEnum.STRONG.getName().equals(row.getString("level"))) {
            return CheckStatusEnum.FAIL;
        }
        if (row.getInt("isignore") == CODE_IGNORE) {
            return CheckStatusEnum.PASS;
        }
        return CheckStatusEnum.VERIFIABLE.getName().equals(row.getString("failstatus"))
            ? CheckStatusEnum.VERIFIABLE : CheckStatusEnum.TOSUPPLY;
    }
}

package kd.hr.heo.business.validate.service;

import java.util.List;
import java.util.Map;

import kd.hr.heo.common.exception.HEOValidateException;

/**
 * The pre-entry checks of an onboarding person, for the registration (pre-entry file), the
 * handling of the entry, a new pre-entry bill and the information collection pages.
 * <p>
 * The parameters are a map: "personId" (the onboarding bill id), "org" (the HR business unit id),
 * "typeId" (the onboarding type id), "segment" (a {@link kd.hr.heo.common.checkenum.SegmentEnum}
 * name) and, where the caller has the page data to check, "dataMap" (the data of each page, keyed
 * by the page's form id).
 * <p>
 * A check result is keyed by check group code; each group holds "status" (a
 * {@link kd.hr.heo.common.checkenum.CheckStatusEnum}) and "itemList", one map per check item:
 * "id" (the stored result id), "code", "name", "level" (a
 * {@link kd.hr.heo.common.checkenum.CheckLevelEnum} name), "status" ("Y" passed, "N" not),
 * "isIgnore" (1 when the user ignores the failure, else 0) and "desc".
 */
public interface IPreEntryValidateService {

    /**
     * Runs the registration checks of the person (groups 1010 ID validity, 1020 duplicate entry,
     * 1030 mobile and e-mail, 1040 employment age, 1050 completeness, 1090 consistency), stores
     * their results and returns them.
     */
    Map<String, Map<String, Object>> getRegisterCheckResult(Map<String, Object> params) throws HEOValidateException;

    /**
     * The counts of the person's stored registration check items: "checkItemCount", "passCount",
     * "toSupplyCount", "failCount", "verifiableCount", and "checkTypeCount" (the check groups).
     */
    Map<String, Integer> getRegisterCheckCount(Map<String, Object> params) throws HEOValidateException;

    /**
     * The person's stored registration check items, each as "status" ("pass", "tosupply", "fail",
     * "verifiable") and "msg"; empty when the person has not been checked.
     */
    List<Map<String, Object>> getRegisterCheckList(Map<String, Object> params) throws HEOValidateException;

    /**
     * Runs the entry handling checks of the person (groups 1060 entry information, 1070 personal
     * information, OnboardingInformationCheck the registration checks, 1080 the materials
     * collected), stores their results and returns them.
     */
    Map<String, Map<String, Object>> getHandleCheckResult(Map<String, Object> params) throws HEOValidateException;

    /**
     * The entry materials to collect from the person, each with "attTypeId", "attTypeName",
     * "icon", "actualNum" (originals), "copyNum" (copies), "remark", "id" (the collection record,
     * 0 before one exists) and "status" (true when accepted).
     */
    List<Map<String, Object>> getAttachCheckItem(Map<String, Object> params) throws HEOValidateException;

    /**
     * Records whether one entry material of the person is accepted ("status" 1) or not (0), given
     * "personId", "attachTypeId" and the collection record "id" (0 before one exists).
     *
     * @return the id of the collection record
     */
    long updateAttachCollStatus(Map<String, Object> params);

    /**
     * Sets whether the user ignores the failure of one stored check item, given "resultId" and
     * "isIgnore" (1 ignore, 0 not).
     */
    void ignoreItemValidate(Map<String, Object> params);

    /**
     * Checks the contact and ID data of a new pre-entry bill (the bill in the data map under
     * "heo_onbrdbill"): formats and duplicates. Returns the failed checks, each with "code",
     * "msg", "level" and "isQuit" ("Y" when the duplicate is a person who has left).
     */
    List<Map<String, Object>> getNewEntryCheckResult(Map<String, Object> params) throws HEOValidateException;

    /**
     * For each page of the information collection in the data map, whether it is filled in
     * (true) or not (false).
     */
    Map<String, Object> getNewEntryCheckResultByPage(Map<String, Object> params) throws HEOValidateException;
}

package kd.hr.heo.common.checkenum;

import kd.bos.dataentity.resource.ResManager;

/**
 * The status of a pre-entry check group or item. A group result carries the constant itself under
 * "status" (its name, such as "TOSUPPLY", once the result has been through JSON); the pages show
 * {@link #getValue()}; check lists carry the lower-case code {@link #getName()}.
 */
public enum CheckStatusEnum {

    /** Every item passed, or its failures were ignored. */
    PASS("pass", "已通过", "CheckStatusEnum_0"),

    /** A strong item failed. */
    FAIL("fail", "未通过", "CheckStatusEnum_1"),

    /** A weak item failed: data is to be supplied. */
    TOSUPPLY("tosupply", "待补充", "CheckStatusEnum_2"),

    /** A weak item could not be checked automatically: a person is to verify it, or skip it. */
    VERIFIABLE("verifiable", "可跳过", "CheckStatusEnum_3");

    /**
     * The lower-case code that check lists carry. Enum.name() instead gives the upper-case
     * constant that a group result stores under "status".
     */
    private final String name;

    private final String value;

    private final String resId;

    CheckStatusEnum(String name, String value, String resId) {
        this.name = name;
        this.value = value;
        this.resId = resId;
    }

    /**
     * The lower-case code of the status ("pass", "fail", "tosupply", "verifiable").
     */
    public String getName() {
        return name;
    }

    /**
     * The status text that the check pages show.
     */
    public String getValue() {
        // The text is loaded again on every call in the current language. The resource id keeps
        // the text found after translation, so each id must stay with its text.
        return ResManager.loadKDString(value, resId, "hr-heo-common", new Object[0]);
    }
}

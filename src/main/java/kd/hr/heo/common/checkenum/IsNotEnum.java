package kd.hr.heo.common.checkenum;

import kd.bos.dataentity.resource.ResManager;

/**
 * Yes or no, as the batch pages flag each selected record (whether it may be audited, deleted,
 * made effective ...): code 1 yes, code 0 no.
 */
public enum IsNotEnum {

    /** Yes, code 1. */
    IS(1, "是", "IsNotEnum_0"),

    /** No, code 0. */
    NOT(0, "否", "IsNotEnum_1");

    private final int code;

    private final String value;

    private final String resId;

    /**
     * The order of the arguments is code, Chinese text, then resource id.
     */
    IsNotEnum(int code, String value, String resId) {
        this.code = code;
        this.value = value;
        this.resId = resId;
    }

    /**
     * 1 for yes, 0 for no.
     */
    public int getCode() {
        return code;
    }

    /**
     * The text shown in the export tables ("是" or "否").
     */
    public String getValue() {
        // Loaded per call in the current language; the resource id ties each text to its
        // translation.
        return ResManager.loadKDString(value, resId, "hr-heo-common", new Object[0]);
    }
}

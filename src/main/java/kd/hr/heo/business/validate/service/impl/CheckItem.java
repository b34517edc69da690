package kd.hr.heo.business.validate.service.impl;

import kd.hr.heo.common.checkenum.CheckLevelEnum;
import kd.hr.heo.common.checkenum.CheckStatusEnum;

/**
 * One evaluated pre-entry check item: its group, code and name, and whether it passed; a failed
 * item has the level of its failure, the status it gives its group (FAIL for a strong failure,
 * TOSUPPLY or VERIFIABLE for a weak one) and a description.
 */
final class CheckItem {

    final String group;

    final String code;

    final String name;

    final CheckLevelEnum level;

    final boolean passed;

    final CheckStatusEnum failStatus;

    final String desc;

    /**
     * "Y" when the failure is a duplicate with a person who has left, otherwise "N".
     */
    final String isQuit;

    private CheckItem(String group, String code, String name, CheckLevelEnum level, boolean passed,
                      CheckStatusEnum failStatus, String desc, String isQuit) {
        this.group = group;
        this.code = code;
        this.name = name;
        this.level = level;
        this.passed = passed;
        this.failStatus = failStatus;
        this.desc = desc;
        this.isQuit = isQuit;
    }

    /**
     * A passed item; its description is its name.
     */
    static CheckItem passed(String group, String code, String name, CheckLevelEnum level) {
        return new CheckItem(group, code, name, level, true, null, name, "N");
    }

    /**
     * A strong failure, which fails the group.
     */
    static CheckItem failed(String group, String code, String name, String desc) {
        return new CheckItem(group, code, name, CheckLevelEnum.STRONG, false, CheckStatusEnum.FAIL, desc, "N");
    }

    /**
     * A weak failure: data to supply (TOSUPPLY) or to verify by hand (VERIFIABLE).
     */
    static CheckItem warned(String group, String code, String name, CheckStatusEnum failStatus, String desc) {
        return new CheckItem(group, code, name, CheckLevelEnum.WEAK, false, failStatus, desc, "N");
    }

    /**
     * A weak failure caused by a duplicate with a person who has left: data to verify, flagged
     * isQuit "Y".
     */
    static CheckItem warnedQuit(String group, String code, String name, String desc) {
        return new CheckItem(group, code, name, CheckLevelEnum.WEAK, false, CheckStatusEnum.VERIFIABLE, desc, "Y");
    }
}

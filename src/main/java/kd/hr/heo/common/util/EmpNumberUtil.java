package kd.hr.heo.common.util;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Employee numbers from the employee number code rule, the rule that the pre-entry audit also
 * numbers its persons with (heo_billenrollinfo_edit), so every onboarding way draws on one
 * sequence.
 */
public class EmpNumberUtil {

    private static final String CODE_RULE_ENTITY = "heo_billenrollinfo_edit";

    private static final String ONBRD_BILL = "heo_onbrdbill";

    /**
     * The next employee number, without using it up: a preview for a bill not saved yet.
     */
    public static String readEmpNumber() {
        // The code rule is resolved against a data object, so an empty onboarding bill stands in.
        // Rule conditions then see only empty field values.
        DynamicObject enrollInfo = new HRBaseServiceHelper(ONBRD_BILL).generateEmptyDynamicObject();
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(CODE_RULE_ENTITY, enrollInfo, null);
        // readNumber shows the next number without consuming it, so two previews can show the same
        // number.
        return CodeRuleServiceHelper.readNumber(codeRule, enrollInfo);
    }

    /**
     * The next employee number, taken from the sequence.
     */
    public static String getEmpNumber() {
        DynamicObject enrollInfo = new HRBaseServiceHelper(ONBRD_BILL).generateEmptyDynamicObject();
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(CODE_RULE_ENTITY, enrollInfo, null);
        // getNumber consumes the number, so each call takes a new one from the sequence.
        return CodeRuleServiceHelper.getNumber(codeRule, enrollInfo);
    }
}

// Stand-in for the platform's numbering (code rule) service: numbers per entity, made of the
// prefix that the entity's metadata names (coderule=...) and a six-digit counter.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Platform;

public class CodeRuleServiceHelper {
    /**
     * The record and orgId are ignored here, while the platform's code rules can depend on both.
     */
    public static CodeRuleInfo getCodeRule(String entity, DynamicObject record, String orgId) {
        return new CodeRuleInfo(entity, Platform.get().meta(entity).codeRule);
    }

    /** The next number, taken. */
    public static String getNumber(CodeRuleInfo rule, DynamicObject record) {
        return Platform.get().nextNumber(rule.getEntity(), rule.getPrefix(), true);
    }

    /** The next number, without taking it. */
    public static String readNumber(CodeRuleInfo rule, DynamicObject record) {
        return Platform.get().nextNumber(rule.getEntity(), rule.getPrefix(), false);
    }
}

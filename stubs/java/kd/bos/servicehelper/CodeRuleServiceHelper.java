// Stand-in for the platform's numbering service under its older name: the same service.
package kd.bos.servicehelper;

public class CodeRuleServiceHelper extends kd.bos.servicehelper.coderule.CodeRuleServiceHelper {
}

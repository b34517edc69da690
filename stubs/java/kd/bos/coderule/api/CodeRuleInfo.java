// Stand-in for the platform's numbering rule of an entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String entity;
    private final String prefix;

    public CodeRuleInfo(String entity, String prefix) {
        this.entity = entity;
        this.prefix = prefix;
    }

    public String getEntity() {
        return entity;
    }

    public String getPrefix() {
        return prefix;
    }
}

// Stand-in for the platform's code-rule descriptor (kd.bos.coderule.api.CodeRuleInfo): names the entity it numbers.
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private final String entityName;

    public CodeRuleInfo(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}

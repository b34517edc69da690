// Stand-in for the platform's workflow execution: the bill's id and the variables set.
package kd.bos.workflow.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class AgentExecution {
    private final String businessKey;
    private final Map<String, Object> variables = new LinkedHashMap<>();

    public AgentExecution(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public Map<String, Object> getVariables() {
        return variables;
    }
}

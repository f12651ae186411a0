/*
 * Every id is a string. With the Zeebe implementation tested here, instance and execution ids are
 * the engine's numeric keys written in decimal.
 */
package help.lixin.workflow.engine.api;

import help.lixin.workflow.model.ProcessInstance;

import java.util.Collection;
import java.util.Map;

/**
 * Starts, cancels and suspends process instances of a process engine and works on their variables.
 */
public interface IProcessEngineRuntimeService {

    /**
     * Starts the newest version of the process whose id is processDefinitionKey; the tests show
     * that the call returns once the instance has ended.
     */
    ProcessInstance startProcessInstanceByKey(String processDefinitionKey, String businessKey, Map<String, Object> variables);

    /**
     * processDefinitionId names one exact deployed version; with the Zeebe implementation it must
     * parse as a long.
     */
    ProcessInstance startProcessInstanceById(String processDefinitionId, String businessKey, Map<String, Object> variables);

    void deleteProcessInstance(String processInstanceId, String deleteReason);

    Map<String, Object> getVariables(String executionId);

    Map<String, Object> getVariablesLocal(String executionId);

    Map<String, Object> getVariables(String executionId, Collection<String> variableNames);

    Map<String, Object> getVariablesLocal(String executionId, Collection<String> variableNames);

    Object getVariable(String executionId, String variableName);

    void setVariables(String executionId, Map<String, ?> variables);

    /**
     * The non-local setters let a value reach the process scope even when executionId is a task's
     * element instance. The local ones keep the value on that element, so it is gone once the task
     * completes.
     */
    void setVariable(String executionId, String variableName, Object value);

    void setVariableLocal(String executionId, String variableName, Object value);

    void setVariablesLocal(String executionId, Map<String, ?> variables);

    void removeVariable(String executionId, String variableName);

    void removeVariableLocal(String executionId, String variableName);

    void removeVariables(String executionId, Collection<String> variableNames);

    void removeVariablesLocal(String executionId, Collection<String> variableNames);

    void suspendProcessInstanceById(String processInstanceId);

    void suspendProcessInstanceByProcessDefinitionId(String processDefinitionId);

    void suspendProcessInstanceByProcessDefinitionKey(String processDefinitionKey);
}

/*
 * Maps the engine-neutral runtime operations onto Zeebe gateway commands sent through one shared
 * ZeebeClient, blocking the caller until each reply arrives. Both start methods ask for the
 * instance result, so they return only after the started instance finishes, and toProcessInstance
 * turns that result into a ProcessInstance. Every variable write, single or batch, local or not,
 * goes through the protected setVariables with a scope flag, and cancellation sends a cancel
 * command for the parsed instance key. Execution and instance ids arrive as strings and are parsed
 * as long keys.
 */
package help.lixin.workflow.camunda8.engine.api.impl;

import help.lixin.workflow.engine.api.IProcessEngineRuntimeService;
import help.lixin.workflow.model.ProcessInstance;

import io.camunda.zeebe.client.ZeebeClient;
import io.camunda.zeebe.client.api.response.ProcessInstanceResult;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class ZeebeProcessEngineRuntimeService implements IProcessEngineRuntimeService {

    private final ZeebeClient client;

    public ZeebeProcessEngineRuntimeService(ZeebeClient client) {
        this.client = client;
    }

    @Override
    public ProcessInstance startProcessInstanceByKey(String processDefinitionKey,
                                                     String businessKey,
                                                     Map<String, Object> variables) {
        // Starts the newest deployed version of the BPMN process id; because withResult waits for
        // completion, the 120-second request timeout must cover the whole run, and the join limits
        // the local wait to the same 120 seconds.
        ProcessInstanceResult result = client.newCreateInstanceCommand()
                .bpmnProcessId(processDefinitionKey)
                .latestVersion()
                .variables(variables)
                .withResult()
                .requestTimeout(Duration.ofSeconds(120))
                .send()
                .join(120, TimeUnit.SECONDS);
        return toProcessInstance(result);
    }

    @Override
    public ProcessInstance startProcessInstanceById(String processDefinitionId,
                                                    String businessKey,
                                                    Map<String, Object> variables) {
        // The id is parsed as the numeric definition key, so a non-numeric id throws
        // NumberFormatException before any request is sent; this call sets no request timeout of
        // its own.
        CompletableFuture<ProcessInstance> future = client.newCreateInstanceCommand()
                .processDefinitionKey(Long.parseLong(processDefinitionId))
                .variables(variables)
                .withResult()
                .send()
                .thenApply(result -> toProcessInstance(result))
                .toCompletableFuture();
        try {
            // get() wraps failures in ExecutionException and can throw InterruptedException; both
            // are rethrown unchecked because this method declares no checked exceptions.
            return future.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteProcessInstance(String processInstanceId, String deleteReason) {
        // Cancelling blocks for at most the 60-second request timeout.
        client.newCancelInstanceCommand(Long.parseLong(processInstanceId))
                .requestTimeout(Duration.ofSeconds(60)).send().join();
    }

    @Override
    public Map<String, Object> getVariables(String executionId) {
        return null;
    }

    @Override
    public Map<String, Object> getVariablesLocal(String executionId) {
        return null;
    }

    @Override
    public Map<String, Object> getVariables(String executionId, Collection<String> variableNames) {
        return null;
    }

    @Override
    public Map<String, Object> getVariablesLocal(String executionId, Collection<String> variableNames) {
        return null;
    }

    @Override
    public Object getVariable(String executionId, String variableName) {
        return null;
    }

    @Override
    public void setVariables(String executionId, Map<String, ?> variables) {
        // Non-local writes let the engine merge the variables into enclosing scopes, while
        // setVariablesLocal passes true to keep them on the given element.
        setVariables(executionId, variables, false);
    }

    @Override
    public void setVariable(String executionId, String variableName, Object value) {
        // A single variable is wrapped in a one-entry map so it takes the same batch path.
        setVariables(executionId, Collections.singletonMap(variableName, value));
    }

    @Override
    public void setVariableLocal(String executionId, String variableName, Object value) {
        setVariablesLocal(executionId, Collections.singletonMap(variableName, value));
    }

    @Override
    public void setVariablesLocal(String executionId, Map<String, ?> variables) {
        setVariables(executionId, variables, true);
    }

    @Override
    public void removeVariable(String executionId, String variableName) {

    }

    @Override
    public void removeVariableLocal(String executionId, String variableName) {

    }

    @Override
    public void removeVariables(String executionId, Collection<String> variableNames) {

    }

    @Override
    public void removeVariablesLocal(String executionId, Collection<String> variableNames) {

    }

    @Override
    public void suspendProcessInstanceById(String processInstanceId) {

    }

    @Override
    public void suspendProcessInstanceByProcessDefinitionId(String processDefinitionId) {

    }

    @Override
    public void suspendProcessInstanceByProcessDefinitionKey(String processDefinitionKey) {

    }

    /**
     * Sends the gateway's SetVariables command. The execution id is an element instance key; a
     * process instance key is one.
     */
    protected void setVariables(String executionId, Map<String, ?> variables, boolean local) {
        // Parsing fails with NumberFormatException on a non-numeric id, and join() blocks until
        // the gateway accepts or rejects the command.
        client.newSetVariablesCommand(Long.parseLong(executionId))
                .variables(variables)
                .local(local)
                .send()
                .join();
    }

    protected ProcessInstance toProcessInstance(ProcessInstanceResult result) {
        final long processInstanceId = result.getProcessInstanceKey();
        final long processDefinitionId = result.getProcessDefinitionKey();
        // The root instance id is set to the instance's own key.
        final String rootProcessInstanceId = String.valueOf(processInstanceId);

        final ProcessInstance processInstance = new ProcessInstance();
        processInstance.setSuspended(Boolean.FALSE);
        // the result is only returned once the instance has completed
        processInstance.setEnded(Boolean.TRUE);
        processInstance.setProcessInstanceId(String.valueOf(processInstanceId));
        processInstance.setProcessDefinitionId(String.valueOf(processDefinitionId));
        // The business key is set to an empty string rather than left null.
        processInstance.setBusinessKey("");
        processInstance.setRootProcessInstanceId(rootProcessInstanceId);
        return processInstance;
    }
}

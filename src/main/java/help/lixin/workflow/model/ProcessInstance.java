/*
 * Filled in by the runtime service from the engine's reply and then only read by callers; the
 * Boolean fields are null when they are not set.
 */
package help.lixin.workflow.model;

/**
 * A process instance as the engine reports it.
 */
public class ProcessInstance {

    private String processInstanceId;

    private String processDefinitionId;

    /**
     * With the Zeebe service, the tests get an empty business key back even when a non-empty one
     * was passed.
     */
    private String businessKey;

    /**
     * Equals processInstanceId for an instance that was started directly, as the by-key test
     * checks.
     */
    private String rootProcessInstanceId;

    private Boolean suspended;

    /**
     * True once the instance has completed; the start calls tested here report true because they
     * return only after the end event.
     */
    private Boolean ended;

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(String processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getRootProcessInstanceId() {
        return rootProcessInstanceId;
    }

    public void setRootProcessInstanceId(String rootProcessInstanceId) {
        this.rootProcessInstanceId = rootProcessInstanceId;
    }

    public Boolean getSuspended() {
        return suspended;
    }

    public void setSuspended(Boolean suspended) {
        this.suspended = suspended;
    }

    public Boolean getEnded() {
        return ended;
    }

    public void setEnded(Boolean ended) {
        this.ended = ended;
    }
}

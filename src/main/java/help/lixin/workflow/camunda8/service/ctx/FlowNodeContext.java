/*
 * Bundles the definition element being converted with the BPMN model it is built into and the
 * process that new elements are attached to, so a factory service's apply method receives all
 * three through one argument. The setters let a holder be repointed, but the converter creates a
 * fresh context for each node.
 */
package help.lixin.workflow.camunda8.service.ctx;

import help.lixin.workflow.instance.BaseElementDefinition;

import io.camunda.zeebe.model.bpmn.BpmnModelInstance;
import io.camunda.zeebe.model.bpmn.instance.Process;

public class FlowNodeContext {

    private BaseElementDefinition element;

    private BpmnModelInstance modelInstance;

    private Process process;

    public FlowNodeContext(BaseElementDefinition element, BpmnModelInstance modelInstance, Process process) {
        this.element = element;
        this.modelInstance = modelInstance;
        this.process = process;
    }

    public BaseElementDefinition getElement() {
        return element;
    }

    public void setElement(BaseElementDefinition element) {
        this.element = element;
    }

    public BpmnModelInstance getModelInstance() {
        return modelInstance;
    }

    public void setModelInstance(BpmnModelInstance modelInstance) {
        this.modelInstance = modelInstance;
    }

    public Process getProcess() {
        return process;
    }

    public void setProcess(Process process) {
        this.process = process;
    }
}

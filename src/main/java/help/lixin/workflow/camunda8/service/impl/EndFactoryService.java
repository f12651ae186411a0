/*
 * Turns an end-event definition into a Zeebe EndEvent, copying its id and name, and appends the
 * event to the process held in the context. Its incoming sequence flows are not set here; the
 * converter's processLin pass links them by id once every node exists.
 */
package help.lixin.workflow.camunda8.service.impl;

import help.lixin.workflow.camunda8.service.IFlowNodeFactoryService;
import help.lixin.workflow.camunda8.service.ctx.FlowNodeContext;
import help.lixin.workflow.instance.event.EndEventDefinition;

import io.camunda.zeebe.model.bpmn.BpmnModelInstance;
import io.camunda.zeebe.model.bpmn.instance.EndEvent;

public class EndFactoryService implements IFlowNodeFactoryService {


    @Override
    public Class support() {
        return EndEventDefinition.class;
    }

    @Override
    public void apply(FlowNodeContext ctx) throws Exception {
        BpmnModelInstance modelInstance = ctx.getModelInstance();
        io.camunda.zeebe.model.bpmn.instance.Process process = ctx.getProcess();
        // The cast holds only if the context's element is an EndEventDefinition; any other type
        // throws ClassCastException.
        EndEventDefinition endEventDefinition = (EndEventDefinition) ctx.getElement();
        EndEvent endEvent = modelInstance.newInstance(EndEvent.class);
        endEvent.setId(endEventDefinition.getId());
        endEvent.setName(endEventDefinition.getName());
        process.addChildElement(endEvent);
    }
}

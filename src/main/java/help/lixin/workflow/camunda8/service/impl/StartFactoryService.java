/*
 * Creates a Zeebe StartEvent from a start-event definition, copying its id and name, and appends
 * it to the process held in the context. Outgoing flows stay empty here; the converter's
 * processLin pass fills them by id.
 */
package help.lixin.workflow.camunda8.service.impl;

import help.lixin.workflow.camunda8.service.IFlowNodeFactoryService;
import help.lixin.workflow.camunda8.service.ctx.FlowNodeContext;
import help.lixin.workflow.instance.event.StartEventDefinition;

import io.camunda.zeebe.model.bpmn.BpmnModelInstance;
import io.camunda.zeebe.model.bpmn.instance.Process;
import io.camunda.zeebe.model.bpmn.instance.StartEvent;

public class StartFactoryService implements IFlowNodeFactoryService {


    @Override
    public Class support() {
        return StartEventDefinition.class;
    }

    @Override
    public void apply(FlowNodeContext ctx) throws Exception {
        BpmnModelInstance modelInstance = ctx.getModelInstance();
        Process process = ctx.getProcess();
        // The cast requires the context's element to be a StartEventDefinition; any other type
        // throws ClassCastException.
        StartEventDefinition startEventDefinition = (StartEventDefinition) ctx.getElement();
        StartEvent startEvent = modelInstance.newInstance(StartEvent.class);
        startEvent.setId(startEventDefinition.getId());
        startEvent.setName(startEventDefinition.getName());
        process.addChildElement(startEvent);
    }
}

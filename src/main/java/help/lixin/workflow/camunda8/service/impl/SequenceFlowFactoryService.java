/*
 * Creates a Zeebe SequenceFlow from a sequence-flow definition, copying its id and name, and
 * appends it to the context's process. Its source and target stay unset here. The converter's
 * processLin pass sets them from the definition's ids once all elements exist, so the flow may be
 * created before its endpoints.
 */
package help.lixin.workflow.camunda8.service.impl;

import help.lixin.workflow.camunda8.service.IFlowNodeFactoryService;
import help.lixin.workflow.camunda8.service.ctx.FlowNodeContext;
import help.lixin.workflow.instance.sequence.SequenceFlowDefinition;

import io.camunda.zeebe.model.bpmn.BpmnModelInstance;
import io.camunda.zeebe.model.bpmn.instance.SequenceFlow;

public class SequenceFlowFactoryService implements IFlowNodeFactoryService {


    @Override
    public Class<?> support() {
        return SequenceFlowDefinition.class;
    }

    @Override
    public void apply(FlowNodeContext ctx) throws Exception {
        BpmnModelInstance modelInstance = ctx.getModelInstance();
        io.camunda.zeebe.model.bpmn.instance.Process process = ctx.getProcess();
        SequenceFlowDefinition sequenceFlowDefinition = (SequenceFlowDefinition) ctx.getElement();
        SequenceFlow sequenceFlow = modelInstance.newInstance(SequenceFlow.class);
        sequenceFlow.setId(sequenceFlowDefinition.getId());
        sequenceFlow.setName(sequenceFlowDefinition.getName());
        process.addChildElement(sequenceFlow);

    }
}

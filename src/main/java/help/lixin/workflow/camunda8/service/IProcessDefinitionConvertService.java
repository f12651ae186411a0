/*
 * Contract for turning an engine-neutral process definition into a Zeebe BPMN model instance.
 */
package help.lixin.workflow.camunda8.service;

import help.lixin.workflow.instance.ProcessDefinition;

import io.camunda.zeebe.model.bpmn.BpmnModelInstance;

public interface IProcessDefinitionConvertService {

    BpmnModelInstance convert(ProcessDefinition processDefinition) throws Exception;
}

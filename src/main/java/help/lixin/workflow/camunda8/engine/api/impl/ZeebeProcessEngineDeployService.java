/*
 * Deploys a process definition to Zeebe: the converter builds a BPMN model, the client sends it as
 * one resource and waits for the reply, and the first deployed process fills the result.
 */
package help.lixin.workflow.camunda8.engine.api.impl;

import help.lixin.workflow.camunda8.service.IProcessDefinitionConvertService;
import help.lixin.workflow.dto.ProcessDefinitionDeployResult;
import help.lixin.workflow.engine.api.IProcessEngineDeployService;
import help.lixin.workflow.instance.ProcessDefinition;

import io.camunda.zeebe.client.ZeebeClient;
import io.camunda.zeebe.client.api.response.DeploymentEvent;
import io.camunda.zeebe.client.api.response.Process;
import io.camunda.zeebe.model.bpmn.BpmnModelInstance;

public class ZeebeProcessEngineDeployService implements IProcessEngineDeployService {
    private final IProcessDefinitionConvertService processDefinitionConvertService;
    private final ZeebeClient client;

    public ZeebeProcessEngineDeployService(ZeebeClient client,
                                           IProcessDefinitionConvertService processDefinitionConvertService) {
        this.client = client;
        this.processDefinitionConvertService = processDefinitionConvertService;
    }

    @Override
    public ProcessDefinitionDeployResult deploy(ProcessDefinition processDefinition) throws Exception {
        // The resource name is the definition id plus a .bpmn suffix, so an id of order yields
        // order.bpmn.
        String resourceName = String.format("%s.bpmn", processDefinition.getId());
        BpmnModelInstance bpmnModelInstance = processDefinitionConvertService.convert(processDefinition);
        final DeploymentEvent deployment = client.newDeployResourceCommand()
                .addProcessModel(bpmnModelInstance, resourceName)
                .send()
                .join();
        if (deployment.getProcesses().isEmpty() || deployment.getProcesses().size() <= 0) {
            throw new RuntimeException("部署流程失败");
        }
        // One model is added per call, so the first entry is the process just deployed.
        final Process process = deployment.getProcesses().get(0);
        ProcessDefinitionDeployResult result = new ProcessDefinitionDeployResult();
        // The numeric definition key becomes the result id and the BPMN process id becomes its
        // key; the runtime service parses the id back into a definition key and starts by key
        // through the BPMN process id.
        result.setId(String.valueOf(process.getProcessDefinitionKey()));
        result.setKey(process.getBpmnProcessId());
        result.setName(processDefinition.getName());
        result.setVersion(process.getVersion());
        return result;
    }
}

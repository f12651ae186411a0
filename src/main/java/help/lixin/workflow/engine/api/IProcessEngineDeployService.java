package help.lixin.workflow.engine.api;

import help.lixin.workflow.dto.ProcessDefinitionDeployResult;
import help.lixin.workflow.instance.ProcessDefinition;

/**
 * Deploys a workflow ProcessDefinition to a process engine.
 */
public interface IProcessEngineDeployService {

    ProcessDefinitionDeployResult deploy(ProcessDefinition processDefinition) throws Exception;
}

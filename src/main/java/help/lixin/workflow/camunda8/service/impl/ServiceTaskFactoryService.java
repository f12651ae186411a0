/*
 * Builds a Zeebe ServiceTask from a service-task definition. The id and name are copied, and Zeebe
 * extension elements carry the job settings. The definition's plugin string becomes the job type
 * and also a header named plugin, and its params string becomes a header named pluginParams, so
 * both can be read from the job's headers. The task is appended to the context's process last,
 * after its extensions are complete.
 */
package help.lixin.workflow.camunda8.service.impl;

import help.lixin.workflow.camunda8.service.IFlowNodeFactoryService;
import help.lixin.workflow.camunda8.service.ctx.FlowNodeContext;
import help.lixin.workflow.instance.task.ServiceTaskDefinition;

import io.camunda.zeebe.model.bpmn.BpmnModelInstance;
import io.camunda.zeebe.model.bpmn.instance.ExtensionElements;
import io.camunda.zeebe.model.bpmn.instance.Process;
import io.camunda.zeebe.model.bpmn.instance.ServiceTask;
import io.camunda.zeebe.model.bpmn.instance.zeebe.ZeebeHeader;
import io.camunda.zeebe.model.bpmn.instance.zeebe.ZeebeTaskDefinition;
import io.camunda.zeebe.model.bpmn.instance.zeebe.ZeebeTaskHeaders;

import java.util.Objects;

public class ServiceTaskFactoryService implements IFlowNodeFactoryService {

    @Override
    public Class support() {
        return ServiceTaskDefinition.class;
    }

    @Override
    public void apply(FlowNodeContext ctx) throws Exception {
        ServiceTaskDefinition serviceTaskDefinition = (ServiceTaskDefinition)  ctx.getElement();
        BpmnModelInstance modelInstance = ctx.getModelInstance();
        Process process = ctx.getProcess();

        ServiceTask serviceTask = modelInstance.newInstance(ServiceTask.class);
        serviceTask.setId(serviceTaskDefinition.getId());
        serviceTask.setName(serviceTaskDefinition.getName());

        // A freshly created task has no extension elements yet, so a new container is made here;
        // the null check would reuse an existing one if present.
        ExtensionElements extensionElements = serviceTask.getExtensionElements();
        if (null == extensionElements) {
            extensionElements = modelInstance.newInstance(ExtensionElements.class);
        }
        serviceTask.setExtensionElements(extensionElements);

        // The headers container is added even when both plugin and params are null, and then it
        // stays empty.
        ZeebeTaskHeaders zeebeTaskHeaders = modelInstance.newInstance(ZeebeTaskHeaders.class);
        extensionElements.addChildElement(zeebeTaskHeaders);


        String plugin = serviceTaskDefinition.getPlugin();
        String pluginParams = serviceTaskDefinition.getParams();


        // Without a plugin, no task definition is written, so the task has no job type or retries.
        if (Objects.nonNull(plugin)) {
            ZeebeTaskDefinition zeebeTaskDefinition = modelInstance.newInstance(ZeebeTaskDefinition.class);
            zeebeTaskDefinition.setType(plugin);
            // Retries is fixed at three for every task and is set as a string attribute.
            zeebeTaskDefinition.setRetries("3");
            extensionElements.addChildElement(zeebeTaskDefinition);

            ZeebeHeader zeebeHeader = modelInstance.newInstance(ZeebeHeader.class);
            zeebeHeader.setKey("plugin");
            zeebeHeader.setValue(plugin);
            zeebeTaskHeaders.addChildElement(zeebeHeader);

        }

        if (Objects.nonNull(pluginParams)) {
            ZeebeHeader zeebeHeader = modelInstance.newInstance(ZeebeHeader.class);
            zeebeHeader.setKey("pluginParams");
            zeebeHeader.setValue(pluginParams);
            zeebeTaskHeaders.addChildElement(zeebeHeader);
        }

        process.addChildElement(serviceTask);
    }


}

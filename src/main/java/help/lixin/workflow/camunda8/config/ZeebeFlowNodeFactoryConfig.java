/*
 * Registers the default flow-node factories and gathers every factory bean into the converter that
 * turns process definitions into BPMN models, and is active only when a ZeebeClient bean is
 * present. Each default is skipped only when a bean with the same name exists, so a replacement
 * must reuse that name, while a differently named factory is added alongside the defaults.
 */
package help.lixin.workflow.camunda8.config;

import help.lixin.workflow.camunda8.service.IFlowNodeFactoryService;
import help.lixin.workflow.camunda8.service.IProcessDefinitionConvertService;
import help.lixin.workflow.camunda8.service.impl.EndFactoryService;
import help.lixin.workflow.camunda8.service.impl.ProcessDefinitionConvertService;
import help.lixin.workflow.camunda8.service.impl.SequenceFlowFactoryService;
import help.lixin.workflow.camunda8.service.impl.ServiceTaskFactoryService;
import help.lixin.workflow.camunda8.service.impl.StartFactoryService;

import io.camunda.zeebe.client.ZeebeClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Flow Node Factory Config
 *
 */
@Configuration
@ConditionalOnBean(ZeebeClient.class)
public class ZeebeFlowNodeFactoryConfig {

    @Bean
    @ConditionalOnMissingBean(name = "startFactoryService")
    public IFlowNodeFactoryService startFactoryService() {
        return new StartFactoryService();
    }

    @Bean
    @ConditionalOnMissingBean(name = "endFactoryService")
    public IFlowNodeFactoryService endFactoryService() {
        return new EndFactoryService();
    }

    @Bean
    @ConditionalOnMissingBean(name = "sequenceFlowFactoryService")
    public IFlowNodeFactoryService sequenceFlowFactoryService() {
        return new SequenceFlowFactoryService();
    }

    @Bean
    @ConditionalOnMissingBean(name = "serviceTaskFactoryService")
    public IFlowNodeFactoryService serviceTaskFactoryService() {
        return new ServiceTaskFactoryService();
    }

    @Bean
    public IProcessDefinitionConvertService processDefinitionConvertService(
            List<IFlowNodeFactoryService> flowNodeServices) {
        // Factories are indexed by the class returned from support(); when two report the same
        // class, the one later in the injected list overwrites the earlier one, so exactly one
        // factory serves each class.
        Map<Class, IFlowNodeFactoryService> tmp = new HashMap<>();
        // A null list leaves the map empty, and the converter then starts with no factories.
        if (Objects.nonNull(flowNodeServices)) {
            for (IFlowNodeFactoryService flowNodeService : flowNodeServices) {
                tmp.put(flowNodeService.support(), flowNodeService);
            }
        }
        return new ProcessDefinitionConvertService(tmp);
    }
}

/*
 * Exposes the Zeebe-backed deploy and runtime services as beans and binds ZeebeProperties, which
 * the ZeebeClient factory reads for the gateway address. Each bean method backs off when the
 * application already defines a bean of its return type, so either service can be replaced on its
 * own. Both services share the one ZeebeClient bean, and the deploy service also needs the
 * converter built from the flow-node factories.
 */
package help.lixin.workflow.camunda8.config;

import help.lixin.workflow.camunda8.engine.api.impl.ZeebeProcessEngineDeployService;
import help.lixin.workflow.camunda8.engine.api.impl.ZeebeProcessEngineRuntimeService;
import help.lixin.workflow.camunda8.properties.ZeebeProperties;
import help.lixin.workflow.camunda8.service.IProcessDefinitionConvertService;
import help.lixin.workflow.engine.api.IProcessEngineDeployService;
import help.lixin.workflow.engine.api.IProcessEngineRuntimeService;

import io.camunda.zeebe.client.ZeebeClient;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(ZeebeProperties.class)
public class ZeebeEngineConfig {
    /**
     * 流程部署服务
     *
     * @param client                        客户端
     * @param processDefinitionConvertService 流程定义转换服务
     * @return {@link IProcessEngineDeployService}
     */
    @Bean
    @ConditionalOnMissingBean
    public IProcessEngineDeployService camundaProcessEngineDeployService(
            ZeebeClient client,
            IProcessDefinitionConvertService processDefinitionConvertService) {
        // The converter turns each incoming definition into a BPMN model before the client deploys
        // it.
        return new ZeebeProcessEngineDeployService(client, processDefinitionConvertService);
    }

    /**
     * 流程运行时服务
     *
     * @param client 客户端
     * @return {@link IProcessEngineRuntimeService}
     */
    @Bean
    @ConditionalOnMissingBean
    public IProcessEngineRuntimeService camundaProcessEngineRuntimeService(
            ZeebeClient client) {
        return new ZeebeProcessEngineRuntimeService(client);
    }
}

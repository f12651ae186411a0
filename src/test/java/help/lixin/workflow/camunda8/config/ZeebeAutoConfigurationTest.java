/*
 * Boots a Spring context that has only auto-configuration, one customizer and one factory bean,
 * then checks the client and beans that the module registers. The ZeebeClient is built from
 * zeebe.address and then passed through the IZeebeClientCustomize. The application's own
 * startFactoryService takes that bean name, while the module supplies the end factory and the
 * rest.
 */
package help.lixin.workflow.camunda8.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import help.lixin.workflow.camunda8.engine.api.impl.ZeebeProcessEngineDeployService;
import help.lixin.workflow.camunda8.engine.api.impl.ZeebeProcessEngineRuntimeService;
import help.lixin.workflow.camunda8.service.IFlowNodeFactoryService;
import help.lixin.workflow.camunda8.service.IZeebeClientCustomize;
import help.lixin.workflow.camunda8.service.impl.EndFactoryService;
import help.lixin.workflow.camunda8.service.impl.StartFactoryService;
import help.lixin.workflow.engine.api.IProcessEngineDeployService;
import help.lixin.workflow.engine.api.IProcessEngineRuntimeService;

import io.camunda.zeebe.client.ZeebeClient;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The engine comes up through the registration file, with the application's customizer and
 * factory in place.
 */
@SpringBootTest(classes = ZeebeAutoConfigurationTest.Application.class, properties = "zeebe.address=127.0.0.1:26500")
class ZeebeAutoConfigurationTest {

    /**
     * Kept in a static field so that the test can check by identity that the context holds this
     * very instance.
     */
    static final StartFactoryService START = new StartFactoryService();

    @Configuration
    @EnableAutoConfiguration
    static class Application {
        @Bean
        IZeebeClientCustomize zeebeClientCustomize() {
            // Sets only the job worker name; the 60-second request timeout checked below is set
            // neither here nor in the test's properties.
            return builder -> builder.defaultJobWorkerName("customized");
        }

        @Bean
        IFlowNodeFactoryService startFactoryService() {
            return START;
        }
    }

    @Autowired
    ApplicationContext context;

    @Test
    void configuresTheEngine() {
        ZeebeClient client = context.getBean(ZeebeClient.class);
        assertEquals("127.0.0.1:26500", client.getConfiguration().getGatewayAddress());
        assertEquals(Duration.ofSeconds(60), client.getConfiguration().getDefaultRequestTimeout());
        assertEquals("customized", client.getConfiguration().getDefaultJobWorkerName());

        assertInstanceOf(ZeebeProcessEngineDeployService.class, context.getBean(IProcessEngineDeployService.class));
        assertInstanceOf(ZeebeProcessEngineRuntimeService.class, context.getBean(IProcessEngineRuntimeService.class));
        // assertSame shows that the context uses the application's bean under this name rather
        // than building a second start factory.
        assertSame(START, context.getBean("startFactoryService"));
        assertInstanceOf(EndFactoryService.class, context.getBean("endFactoryService"));
        // Four in all, because the application's bean takes the start factory's place instead of
        // adding a fifth.
        assertEquals(4, context.getBeansOfType(IFlowNodeFactoryService.class).size());
    }
}

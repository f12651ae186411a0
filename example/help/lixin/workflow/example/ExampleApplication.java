/*
 * Runs a Spring Boot application against a ZeebeGatewayStub. main starts the gateway and passes
 * the address it returns as zeebe.address. It then uses the deploy and runtime beans to deploy a
 * start, service task, end process and to start it twice. The notifyWorker bean handles jobs of
 * type notify, which is the plugin that definition gives the service task, so each started
 * instance can reach its end. definition, node and flow build a ProcessDefinition that the
 * module's tests also reuse.
 */
package help.lixin.workflow.example;

import help.lixin.workflow.dto.ProcessDefinitionDeployResult;
import help.lixin.workflow.engine.api.IProcessEngineDeployService;
import help.lixin.workflow.engine.api.IProcessEngineRuntimeService;
import help.lixin.workflow.instance.FlowNodeDefinition;
import help.lixin.workflow.instance.ProcessDefinition;
import help.lixin.workflow.instance.event.EndEventDefinition;
import help.lixin.workflow.instance.event.StartEventDefinition;
import help.lixin.workflow.instance.sequence.SequenceFlowDefinition;
import help.lixin.workflow.instance.task.ServiceTaskDefinition;
import help.lixin.workflow.model.ProcessInstance;
import help.lixin.workflow.stub.ZeebeGatewayStub;

import io.camunda.zeebe.client.ZeebeClient;
import io.camunda.zeebe.client.api.worker.JobWorker;

import java.util.List;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * An application of the workflow back end with this module on its classpath. It starts the gateway
 * stand-in of stubs/, points zeebe.address at it, deploys start -> service task -> end, and starts
 * that process by key and by id while its job worker completes the task.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) throws Exception {
        ZeebeGatewayStub gateway = new ZeebeGatewayStub();
        // Try-with-resources closes the context, and with it the worker bean and the client,
        // before the finally block stops the gateway, so they shut down while the gateway is still
        // running.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class,
                "--zeebe.address=" + gateway.start())) {
            IProcessEngineDeployService deployService = context.getBean(IProcessEngineDeployService.class);
            IProcessEngineRuntimeService runtimeService = context.getBean(IProcessEngineRuntimeService.class);

            ProcessDefinitionDeployResult deployed = deployService.deploy(definition("order", "notify"));
            System.out.printf("deployed %s version %d as %s%n", deployed.getKey(), deployed.getVersion(), deployed.getId());
            // By key, the process id (order here) is used, which starts the latest deployed
            // version of it.
            print(runtimeService.startProcessInstanceByKey(deployed.getKey(), "", Map.of("orderId", 1)));
            // By id, the numeric definition id from deploy is used, so this starts exactly the
            // version deployed above; a non-numeric id throws NumberFormatException.
            print(runtimeService.startProcessInstanceById(deployed.getId(), "", Map.of("orderId", 2)));
        } finally {
            gateway.stop();
        }
    }

    /**
     * The application's part of the service task: it does the plugin's work and completes the job.
     */
    @Bean(destroyMethod = "close")
    public JobWorker notifyWorker(ZeebeClient client) {
        // The job type notify must match the plugin passed to definition in main, because the
        // converter makes that plugin the task's job type; the custom headers carry plugin and
        // pluginParams.
        return client.newWorker().jobType("notify").handler((jobClient, job) -> {
            System.out.printf("job %s: %s%n", job.getCustomHeaders(), job.getVariablesAsMap());
            // join blocks the handler until the complete command is answered, and only then can
            // the waiting start call see the instance end.
            jobClient.newCompleteCommand(job.getKey()).variables(Map.of("notified", true)).send().join();
        }).open();
    }

    /**
     * start -> service task (its plugin is the job type) -> end.
     */
    public static ProcessDefinition definition(String id, String plugin) {
        ServiceTaskDefinition task = node(new ServiceTaskDefinition(), "task", List.of("flow1"), List.of("flow2"));
        task.setPlugin(plugin);
        task.setParams("{\"template\":\"order\"}");
        ProcessDefinition definition = new ProcessDefinition();
        definition.setId(id);
        definition.setName(id + " process");
        // The nodes mix flow nodes and sequence flows in one List.of, which cannot be changed; a
        // caller that adds nodes must copy it first.
        definition.setNodes(List.of(node(new StartEventDefinition(), "start", List.of(), List.of("flow1")),
                flow("flow1", "start", "task"), task, flow("flow2", "task", "end"),
                node(new EndEventDefinition(), "end", List.of("flow2"), List.of())));
        return definition;
    }

    /**
     * Generic so that the caller keeps the subtype, e.g. ServiceTaskDefinition, and can still call
     * setPlugin on the result; sources and targets are sequence flow ids, not node ids.
     */
    private static <T extends FlowNodeDefinition> T node(T node, String id, List<String> sources, List<String> targets) {
        node.setId(id);
        node.setSources(sources);
        node.setTargets(targets);
        return node;
    }

    private static SequenceFlowDefinition flow(String id, String source, String target) {
        SequenceFlowDefinition flow = new SequenceFlowDefinition();
        flow.setId(id);
        flow.setSource(source);
        flow.setTarget(target);
        return flow;
    }

    private static void print(ProcessInstance instance) {
        System.out.printf("instance %s of %s ended %s%n", instance.getProcessInstanceId(),
                instance.getProcessDefinitionId(), instance.getEnded());
    }
}

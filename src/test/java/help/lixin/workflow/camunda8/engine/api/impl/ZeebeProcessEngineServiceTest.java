/*
 * Runs the example application against one ZeebeGatewayStub shared by all tests, then drives the
 * deploy and runtime services and, where a job must wait, the raw ZeebeClient. Each test deploys
 * under its own process id and job type, so versions and jobs in the shared gateway do not clash
 * between tests. Jobs of types other than notify stay open until a test activates them with
 * activate and then completes or cancels them itself.
 */
package help.lixin.workflow.camunda8.engine.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import help.lixin.workflow.dto.ProcessDefinitionDeployResult;
import help.lixin.workflow.engine.api.IProcessEngineDeployService;
import help.lixin.workflow.engine.api.IProcessEngineRuntimeService;
import help.lixin.workflow.example.ExampleApplication;
import help.lixin.workflow.model.ProcessInstance;
import help.lixin.workflow.stub.ZeebeGatewayStub;

import io.camunda.zeebe.client.ZeebeClient;
import io.camunda.zeebe.client.api.ZeebeFuture;
import io.camunda.zeebe.client.api.response.ActivatedJob;
import io.camunda.zeebe.client.api.response.ProcessInstanceResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Deploys, starts, cancels and sets variables through the module's beans in the example
 * application, against the gateway stand-in.
 * The example's worker completes jobs of type notify; no one works on the other types.
 */
class ZeebeProcessEngineServiceTest {

    /**
     * Static and shared, so every test sees the others' deployments; start runs before the context
     * is built because its address feeds zeebe.address.
     */
    static final ZeebeGatewayStub GATEWAY = new ZeebeGatewayStub();
    static ConfigurableApplicationContext context;
    static IProcessEngineDeployService deployService;
    static IProcessEngineRuntimeService runtimeService;
    static ZeebeClient client;

    @BeforeAll
    static void start() throws Exception {
        context = SpringApplication.run(ExampleApplication.class, "--zeebe.address=" + GATEWAY.start());
        deployService = context.getBean(IProcessEngineDeployService.class);
        runtimeService = context.getBean(IProcessEngineRuntimeService.class);
        client = context.getBean(ZeebeClient.class);
    }

    @AfterAll
    static void stop() {
        // Closing the context first shuts the worker and the client down while the gateway still
        // runs.
        context.close();
        GATEWAY.stop();
    }

    @Test
    void deploysNewVersions() throws Exception {
        ProcessDefinitionDeployResult first = deployService.deploy(ExampleApplication.definition("deploy", "notify"));
        // Checks only that the definition id parses as a long; the value itself is discarded.
        Long.parseLong(first.getId());
        assertEquals("deploy", first.getKey());
        assertEquals("deploy process", first.getName());
        // Versions are counted per process id: the first deploy of deploy is version 1, and
        // deploying the same id again gives 2.
        assertEquals(1, first.getVersion());
        assertEquals(2, deployService.deploy(ExampleApplication.definition("deploy", "notify")).getVersion());
    }

    @Test
    void startsTheLatestVersionByKey() throws Exception {
        deployService.deploy(ExampleApplication.definition("byKey", "notify"));
        ProcessDefinitionDeployResult latest = deployService.deploy(ExampleApplication.definition("byKey", "notify"));

        // Two deploys make the second one the latest, so the instance must carry latest's id, not
        // the first's.
        ProcessInstance instance = runtimeService.startProcessInstanceByKey("byKey", "order-1", Map.of("orderId", 1));
        assertTrue(instance.getEnded());
        assertFalse(instance.getSuspended());
        assertEquals(instance.getProcessInstanceId(), instance.getRootProcessInstanceId());
        assertEquals(latest.getId(), instance.getProcessDefinitionId());
        // order-1 was passed, yet the reported business key is empty.
        assertEquals("", instance.getBusinessKey());
    }

    @Test
    void startsAnExactVersionById() throws Exception {
        ProcessDefinitionDeployResult first = deployService.deploy(ExampleApplication.definition("byId", "notify"));
        deployService.deploy(ExampleApplication.definition("byId", "notify"));

        ProcessInstance instance = runtimeService.startProcessInstanceById(first.getId(), "", Map.of());
        assertTrue(instance.getEnded());
        assertEquals(first.getId(), instance.getProcessDefinitionId());
        // A process id is not a definition id here, because byId cannot be parsed as a long.
        assertThrows(NumberFormatException.class, () -> runtimeService.startProcessInstanceById("byId", "", Map.of()));
    }

    @Test
    void cancelsAWaitingInstance() throws Exception {
        deployService.deploy(ExampleApplication.definition("cancel", "cancelled"));
        // Started on another thread because the by-key start blocks until the instance ends, which
        // cannot happen while the cancelled job waits.
        CompletableFuture<ProcessInstance> started = CompletableFuture.supplyAsync(
                () -> runtimeService.startProcessInstanceByKey("cancel", "", Map.of()));
        ActivatedJob job = activate("cancelled");

        CompletableFuture<Void> cancelled;
        // The delete runs on a fresh thread rather than the common pool, which the blocked start
        // above may occupy, and the lock is held for 300 ms while the delete is under way.
        synchronized (GATEWAY) {
            // The gateway answers late, as it does over a real network.
            cancelled = CompletableFuture.runAsync(() -> runtimeService.deleteProcessInstance(
                    String.valueOf(job.getProcessInstanceKey()), "no longer needed"), command -> new Thread(command).start());
            Thread.sleep(300);
        }
        cancelled.join();
        // Cancelling makes the waiting start fail, and join surfaces that as a
        // CompletionException.
        assertThrows(CompletionException.class, started::join);
        // A second delete of the same, already cancelled instance throws.
        assertThrows(RuntimeException.class,
                () -> runtimeService.deleteProcessInstance(String.valueOf(job.getProcessInstanceKey()), ""));
    }

    @Test
    void setsVariablesInTheirScope() throws Exception {
        deployService.deploy(ExampleApplication.definition("variables", "waiting"));
        // Started through the raw client, not the runtime service, so the test thread is not
        // blocked until the instance ends.
        ZeebeFuture<ProcessInstanceResult> started = client.newCreateInstanceCommand().bpmnProcessId("variables").latestVersion().withResult().send();
        ActivatedJob job = activate("waiting");
        String processInstanceKey = String.valueOf(job.getProcessInstanceKey());
        String taskKey = String.valueOf(job.getElementInstanceKey());

        runtimeService.setVariables(processInstanceKey, Map.of("a", 1));
        runtimeService.setVariable(taskKey, "b", 2);
        runtimeService.setVariablesLocal(taskKey, Map.of("c", 3));
        runtimeService.setVariableLocal(taskKey, "d", 4);
        client.newCompleteCommand(job.getKey()).send().join();
        // Only a and b reach the result: c and d were local to the task and vanish with it, while
        // b, set through the task key, still ends up at process scope.
        assertEquals(Map.of("a", 1, "b", 2), started.join().getVariablesAsMap());
        // Once the instance has completed, setting a variable on its key throws.
        assertThrows(RuntimeException.class, () -> runtimeService.setVariable(processInstanceKey, "e", 5));
    }

    /**
     * Activates the one job of that type once its instance has reached the task.
     */
    private static ActivatedJob activate(String type) throws InterruptedException {
        // Up to 100 tries 50 ms apart, about five seconds plus request time, before the
        // AssertionError.
        for (int i = 0; i < 100; i++) {
            // At most one job per call; an empty list means the instance has not reached the task
            // yet.
            List<ActivatedJob> jobs = client.newActivateJobsCommand().jobType(type).maxJobsToActivate(1).send().join().getJobs();
            if (!jobs.isEmpty()) {
                return jobs.get(0);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no job of type " + type);
    }
}

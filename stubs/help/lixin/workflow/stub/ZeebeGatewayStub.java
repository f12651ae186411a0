/*
 * A plain stand-in for the Zeebe gateway and broker, used by the example and the tests. It is not
 * the engine: a gRPC server on 127.0.0.1 that keeps everything in memory and serves only
 * DeployResource, CreateProcessInstanceWithResult, ActivateJobs, CompleteJob,
 * CancelProcessInstance and SetVariables. An instance walks from its start event along the
 * sequence flows; a service task waits as a job of its zeebe:taskDefinition type, an end event
 * ends its path. No persistence, timers, gateways, retries or incidents.
 */
package help.lixin.workflow.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.camunda.zeebe.gateway.protocol.GatewayGrpc;
import io.camunda.zeebe.gateway.protocol.GatewayOuterClass.*;
import io.camunda.zeebe.model.bpmn.Bpmn;
import io.camunda.zeebe.model.bpmn.instance.FlowNode;
import io.camunda.zeebe.model.bpmn.instance.Process;
import io.camunda.zeebe.model.bpmn.instance.SequenceFlow;
import io.camunda.zeebe.model.bpmn.instance.ServiceTask;
import io.camunda.zeebe.model.bpmn.instance.StartEvent;
import io.camunda.zeebe.model.bpmn.instance.zeebe.ZeebeHeader;
import io.camunda.zeebe.model.bpmn.instance.zeebe.ZeebeTaskDefinition;
import io.camunda.zeebe.model.bpmn.instance.zeebe.ZeebeTaskHeaders;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ZeebeGatewayStub extends GatewayGrpc.GatewayImplBase {

    private static final ObjectMapper JSON = new ObjectMapper();

    private record Definition(long key, String bpmnProcessId, int version, Process process) {
    }

    private record Instance(long key, Definition definition, Map<String, Object> variables,
                            StreamObserver<CreateProcessInstanceWithResultResponse> observer) {
    }

    private record Job(long key, long elementInstanceKey, String type, Instance instance, ServiceTask task,
                       Map<String, String> headers, Map<String, Object> local) {
    }

    private long lastKey = 2251799813685248L;
    private final Map<Long, Definition> definitions = new LinkedHashMap<>();
    private final Map<Long, Instance> instances = new HashMap<>();
    private final Map<Long, Job> jobs = new LinkedHashMap<>();
    private final Set<Long> activeJobs = new HashSet<>();
    private Server server;

    /**
     * Starts the server on a free port and returns its address as host:port.
     */
    public String start() throws IOException {
        server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0)).addService(this).build().start();
        return "127.0.0.1:" + server.getPort();
    }

    public void stop() {
        server.shutdownNow();
    }

    @Override
    public synchronized void deployResource(DeployResourceRequest request, StreamObserver<DeployResourceResponse> observer) {
        DeployResourceResponse.Builder response = DeployResourceResponse.newBuilder().setKey(++lastKey);
        for (Resource resource : request.getResourcesList()) {
            for (Process process : Bpmn.readModelFromStream(resource.getContent().newInput()).getModelElementsByType(Process.class)) {
                // Each deploy of a process id raises its version by one, even for an identical
                // resource, unlike Zeebe, which returns the existing version when the same
                // resource is deployed again unchanged.
                int version = 1 + definitions.values().stream().filter(d -> d.bpmnProcessId().equals(process.getId()))
                        .mapToInt(Definition::version).max().orElse(0);
                Definition definition = new Definition(++lastKey, process.getId(), version, process);
                definitions.put(definition.key(), definition);
                response.addDeployments(Deployment.newBuilder().setProcess(ProcessMetadata.newBuilder()
                        .setBpmnProcessId(definition.bpmnProcessId()).setVersion(version)
                        .setProcessDefinitionKey(definition.key()).setResourceName(resource.getName())));
            }
        }
        reply(observer, response.build());
    }

    @Override
    public synchronized void createProcessInstanceWithResult(CreateProcessInstanceWithResultRequest withResult,
                                                             StreamObserver<CreateProcessInstanceWithResultResponse> observer) {
        CreateProcessInstanceRequest request = withResult.getRequest();
        Definition definition = request.getProcessDefinitionKey() > 0
                ? definitions.get(request.getProcessDefinitionKey())
                : definitions.values().stream().filter(d -> d.bpmnProcessId().equals(request.getBpmnProcessId())
                        && (request.getVersion() < 0 || d.version() == request.getVersion()))
                .max(Comparator.comparingInt(Definition::version)).orElse(null);
        if (null == definition) {
            observer.onError(Status.NOT_FOUND.withDescription("no such process definition").asException());
            return;
        }
        Instance instance = new Instance(++lastKey, definition, read(request.getVariables()), observer);
        instances.put(instance.key(), instance);
        definition.process().getChildElementsByType(StartEvent.class).forEach(start -> leave(instance, start));
        endIfDone(instance);
    }

    @Override
    public synchronized void activateJobs(ActivateJobsRequest request, StreamObserver<ActivateJobsResponse> observer) {
        ActivateJobsResponse.Builder response = ActivateJobsResponse.newBuilder();
        // The request timeout is ignored, so a job stays taken until it is completed or its
        // instance is cancelled, unlike Zeebe, which makes it activatable again once the timeout
        // passes. The stub also answers at once, even with no jobs, where the Zeebe gateway
        // long-polls by default.
        jobs.values().stream().filter(job -> job.type().equals(request.getType()) && !activeJobs.contains(job.key()))
                .limit(request.getMaxJobsToActivate()).toList().forEach(job -> {
                    activeJobs.add(job.key());
                    // Every variable is sent, and the request's fetchVariable list is ignored,
                    // unlike Zeebe, which sends only the listed variables when the list is given.
                    Map<String, Object> variables = new HashMap<>(job.instance().variables());
                    variables.putAll(job.local());
                    Definition definition = job.instance().definition();
                    // Retries and deadline are never set, so workers see 0 for both, unlike Zeebe,
                    // which fills them in (retries default to 3).
                    response.addJobs(ActivatedJob.newBuilder().setKey(job.key()).setType(job.type())
                            .setProcessInstanceKey(job.instance().key()).setBpmnProcessId(definition.bpmnProcessId())
                            .setProcessDefinitionVersion(definition.version()).setProcessDefinitionKey(definition.key())
                            .setElementId(job.task().getId()).setElementInstanceKey(job.elementInstanceKey())
                            .setCustomHeaders(write(job.headers())).setWorker(request.getWorker())
                            .setVariables(write(variables)));
                });
        reply(observer, response.build());
    }

    @Override
    public synchronized void completeJob(CompleteJobRequest request, StreamObserver<CompleteJobResponse> observer) {
        Job job = jobs.remove(request.getJobKey());
        if (null == job) {
            observer.onError(Status.NOT_FOUND.withDescription("no such job").asException());
            return;
        }
        activeJobs.remove(job.key());
        job.instance().variables().putAll(read(request.getVariables()));
        reply(observer, CompleteJobResponse.getDefaultInstance());
        leave(job.instance(), job.task());
        endIfDone(job.instance());
    }

    @Override
    public synchronized void cancelProcessInstance(CancelProcessInstanceRequest request,
                                                   StreamObserver<CancelProcessInstanceResponse> observer) {
        Instance instance = instances.remove(request.getProcessInstanceKey());
        if (null == instance) {
            observer.onError(Status.NOT_FOUND.withDescription("no such process instance").asException());
            return;
        }
        jobs.values().removeIf(job -> job.instance() == instance);
        reply(observer, CancelProcessInstanceResponse.getDefaultInstance());
        instance.observer().onError(Status.ABORTED.withDescription("process instance cancelled").asException());
    }

    /**
     * The element instance key is a process instance key, or that of a waiting service task. Local
     * variables of a task stay with its job; all others go to the process instance.
     */
    @Override
    public synchronized void setVariables(SetVariablesRequest request, StreamObserver<SetVariablesResponse> observer) {
        long key = request.getElementInstanceKey();
        Instance instance = instances.get(key);
        Job job = jobs.values().stream().filter(j -> j.elementInstanceKey() == key).findAny().orElse(null);
        if (null == instance && null == job) {
            observer.onError(Status.NOT_FOUND.withDescription("no such element instance").asException());
            return;
        }
        Map<String, Object> scope = null != instance ? instance.variables()
                : request.getLocal() ? job.local() : job.instance().variables();
        scope.putAll(read(request.getVariables()));
        reply(observer, SetVariablesResponse.newBuilder().setKey(++lastKey).build());
    }

    /**
     * Takes every sequence flow whose source is the node. A service task target waits as a job.
     */
    private void leave(Instance instance, FlowNode node) {
        for (SequenceFlow flow : instance.definition().process().getChildElementsByType(SequenceFlow.class)) {
            if (!flow.getSource().getId().equals(node.getId())) {
                continue;
            }
            if (flow.getTarget() instanceof ServiceTask task) {
                Map<String, String> headers = new LinkedHashMap<>();
                ZeebeTaskHeaders taskHeaders = task.getSingleExtensionElement(ZeebeTaskHeaders.class);
                if (null != taskHeaders) {
                    for (ZeebeHeader header : taskHeaders.getHeaders()) {
                        headers.put(header.getKey(), header.getValue());
                    }
                }
                String type = task.getSingleExtensionElement(ZeebeTaskDefinition.class).getType();
                Job job = new Job(++lastKey, ++lastKey, type, instance, task, headers, new HashMap<>());
                jobs.put(job.key(), job);
            } else {
                leave(instance, flow.getTarget());
            }
        }
    }

    private void endIfDone(Instance instance) {
        if (jobs.values().stream().anyMatch(job -> job.instance() == instance)) {
            return;
        }
        instances.remove(instance.key());
        Definition definition = instance.definition();
        // All instance variables are returned, and the request's fetchVariables is ignored, unlike
        // Zeebe, which narrows the result to those names when they are given.
        reply(instance.observer(), CreateProcessInstanceWithResultResponse.newBuilder()
                .setProcessDefinitionKey(definition.key()).setBpmnProcessId(definition.bpmnProcessId())
                .setVersion(definition.version()).setProcessInstanceKey(instance.key())
                .setVariables(write(instance.variables())).build());
    }

    private static <T> void reply(StreamObserver<T> observer, T response) {
        observer.onNext(response);
        observer.onCompleted();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(String json) {
        try {
            return json.isEmpty() ? new HashMap<>() : JSON.readValue(json, HashMap.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String write(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

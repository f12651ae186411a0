/*
 * Builds the converter the way the module's factory configuration does, with the start, end,
 * sequence flow and service task factories, and checks the BPMN model it makes from the example
 * definition. One test adds a diagram and traces ids, links, the Zeebe task extensions and the DI
 * bounds into the model. The other feeds in a node type and a diagram element that none of the
 * factories handles, and checks the exact errors.
 */
package help.lixin.workflow.camunda8.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import help.lixin.workflow.camunda8.config.ZeebeFlowNodeFactoryConfig;
import help.lixin.workflow.camunda8.service.IProcessDefinitionConvertService;
import help.lixin.workflow.di.AbstractElementDefinition;
import help.lixin.workflow.di.BoundsDefinition;
import help.lixin.workflow.di.DiagramDefinition;
import help.lixin.workflow.di.EdgeDefinition;
import help.lixin.workflow.di.LabelDefinition;
import help.lixin.workflow.di.PlaneDefinition;
import help.lixin.workflow.di.ShapeDefinition;
import help.lixin.workflow.di.WaypointDefinition;
import help.lixin.workflow.example.ExampleApplication;
import help.lixin.workflow.instance.FlowNodeDefinition;
import help.lixin.workflow.instance.ProcessDefinition;

import io.camunda.zeebe.model.bpmn.Bpmn;
import io.camunda.zeebe.model.bpmn.BpmnModelInstance;
import io.camunda.zeebe.model.bpmn.instance.FlowNode;
import io.camunda.zeebe.model.bpmn.instance.Process;
import io.camunda.zeebe.model.bpmn.instance.SequenceFlow;
import io.camunda.zeebe.model.bpmn.instance.ServiceTask;
import io.camunda.zeebe.model.bpmn.instance.bpmndi.BpmnEdge;
import io.camunda.zeebe.model.bpmn.instance.bpmndi.BpmnPlane;
import io.camunda.zeebe.model.bpmn.instance.bpmndi.BpmnShape;
import io.camunda.zeebe.model.bpmn.instance.zeebe.ZeebeTaskDefinition;
import io.camunda.zeebe.model.bpmn.instance.zeebe.ZeebeTaskHeaders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * A ProcessDefinition becomes a Zeebe BPMN model, through the converter as the factory
 * configuration builds it.
 */
class ProcessDefinitionConvertServiceTest {

    /**
     * Its bean methods are called directly, with no Spring context, to hand the converter its list
     * of factories.
     */
    private final ZeebeFlowNodeFactoryConfig config = new ZeebeFlowNodeFactoryConfig();
    /**
     * The converter receives exactly these four factories, so a node type that none of them
     * handles makes convert throw, as the second test shows.
     */
    private final IProcessDefinitionConvertService convertService = config.processDefinitionConvertService(List.of(
            config.startFactoryService(), config.endFactoryService(),
            config.sequenceFlowFactoryService(), config.serviceTaskFactoryService()));

    @Test
    void convertsNodesFlowsAndDiagram() throws Exception {
        ProcessDefinition definition = ExampleApplication.definition("order", "notify");
        ShapeDefinition shape = new ShapeDefinition();
        shape.setId("task_di");
        // ref ties the shape to the node id task, so in the model the BPMN shape's element is that
        // service task.
        shape.setRef("task");
        // Bounds are given as x, y, width, height, and (100, 80, 100, 80) comes back unchanged on
        // the model's shape.
        shape.setBounds(bounds(100, 80, 100, 80));
        LabelDefinition label = new LabelDefinition();
        label.setId("task_label");
        label.setBounds(bounds(110, 170, 80, 20));
        shape.setLabel(label);
        EdgeDefinition edge = new EdgeDefinition();
        edge.setId("flow1_di");
        // The edge refers to the sequence flow flow1, not to a node.
        edge.setRef("flow1");
        edge.setWaypoints(List.of(waypoint(36, 120), waypoint(100, 120)));
        definition.setDiagram(diagram(shape, edge));

        BpmnModelInstance model = convertService.convert(definition);
        // validateModel throws if the model breaks the BPMN schema, so reaching the asserts means
        // the model is valid.
        Bpmn.validateModel(model);

        assertEquals("order process", model.<Process>getModelElementById("order").getName());
        ServiceTask task = model.getModelElementById("task");
        // Incoming and outgoing come from the node's sources and targets ids, flow1 and flow2.
        assertEquals(List.of("flow1"), ids(task.getIncoming()));
        assertEquals(List.of("flow2"), ids(task.getOutgoing()));
        SequenceFlow flow1 = model.getModelElementById("flow1");
        // flow1's source and target are resolved from the ids start and task to the very model
        // elements, which is checked by identity.
        assertSame(model.getModelElementById("start"), flow1.getSource());
        assertSame(task, flow1.getTarget());
        assertEquals(List.of("flow1"), ids(model.<FlowNode>getModelElementById("start").getOutgoing()));
        assertEquals(List.of("flow2"), ids(model.<FlowNode>getModelElementById("end").getIncoming()));

        ZeebeTaskDefinition taskDefinition = task.getSingleExtensionElement(ZeebeTaskDefinition.class);
        assertEquals("notify", taskDefinition.getType());
        // Retries is 3 although the definition sets none, so the converter supplies that value.
        assertEquals("3", taskDefinition.getRetries());
        List<String> headers = task.getSingleExtensionElement(ZeebeTaskHeaders.class).getHeaders().stream()
                .map(header -> header.getKey() + "=" + header.getValue()).collect(Collectors.toList());
        // The plugin name and its params string become two task headers, in this order, with the
        // JSON kept as given.
        assertEquals(List.of("plugin=notify", "pluginParams={\"template\":\"order\"}"), headers);

        BpmnPlane plane = model.getModelElementById("plane");
        assertSame(model.getModelElementById("order"), plane.getBpmnElement());
        BpmnShape bpmnShape = model.getModelElementById("task_di");
        assertSame(task, bpmnShape.getBpmnElement());
        assertEquals(List.of(100.0, 80.0, 100.0, 80.0), List.of(bpmnShape.getBounds().getX(), bpmnShape.getBounds().getY(),
                bpmnShape.getBounds().getWidth(), bpmnShape.getBounds().getHeight()));
        // Only the label's y of 170 is checked; it shows the label gets its own bounds rather than
        // the shape's y of 80.
        assertEquals(170.0, bpmnShape.getBpmnLabel().getBounds().getY());
        BpmnEdge bpmnEdge = model.getModelElementById("flow1_di");
        assertSame(flow1, bpmnEdge.getBpmnElement());
        // Waypoints keep their order: x values 36, then 100.
        assertEquals(List.of(36.0, 100.0), bpmnEdge.getWaypoints().stream().map(w -> w.getX()).collect(Collectors.toList()));
    }

    @Test
    void rejectsUnsupportedNodesAndDiagramElements() {
        ProcessDefinition definition = ExampleApplication.definition("order", "notify");
        FlowNodeDefinition unknown = new FlowNodeDefinition();
        unknown.setId("unknown");
        // The example's node list is a List.of and cannot be changed, so it is copied before the
        // unknown node is added.
        definition.setNodes(new ArrayList<>(definition.getNodes()));
        definition.getNodes().add(unknown);
        RuntimeException error = assertThrows(RuntimeException.class, () -> convertService.convert(definition));
        // A plain FlowNodeDefinition has no factory; the message embeds the class and must match
        // exactly.
        assertEquals("不支持[" + FlowNodeDefinition.class + "]节点", error.getMessage());

        // Removed again so that the second convert fails only on the diagram element.
        definition.getNodes().remove(unknown);
        // An anonymous AbstractElementDefinition is neither a shape nor an edge, and convert
        // throws on it.
        definition.setDiagram(diagram(new AbstractElementDefinition() {
        }));
        error = assertThrows(RuntimeException.class, () -> convertService.convert(definition));
        assertEquals("不支持的元素", error.getMessage());
    }

    /**
     * Wraps the elements in a plane with id plane that refers to process order, inside a diagram
     * with id diagram, which matches the id the example definition is given.
     */
    private static DiagramDefinition diagram(AbstractElementDefinition... elements) {
        PlaneDefinition plane = new PlaneDefinition();
        plane.setId("plane");
        plane.setRef("order");
        plane.setElements(List.of(elements));
        DiagramDefinition diagram = new DiagramDefinition();
        diagram.setId("diagram");
        diagram.setPlane(plane);
        return diagram;
    }

    private static BoundsDefinition bounds(double x, double y, double width, double height) {
        BoundsDefinition bounds = new BoundsDefinition();
        bounds.setX(x);
        bounds.setY(y);
        bounds.setWidth(width);
        bounds.setHeight(height);
        return bounds;
    }

    private static WaypointDefinition waypoint(double x, double y) {
        WaypointDefinition waypoint = new WaypointDefinition();
        waypoint.setX(x);
        waypoint.setY(y);
        return waypoint;
    }

    /**
     * Collects sequence flow ids in iteration order, so the assertions compare order as well as
     * content.
     */
    private static List<String> ids(Collection<SequenceFlow> flows) {
        return flows.stream().map(SequenceFlow::getId).collect(Collectors.toList());
    }
}

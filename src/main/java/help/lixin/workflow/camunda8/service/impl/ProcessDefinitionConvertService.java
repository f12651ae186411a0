/*
 * Converts a ProcessDefinition into a Zeebe BPMN model instance in three passes, all writing to
 * the model being built. First, convert creates the definitions root and one executable process.
 * It then hands each node to the factory service registered for that node's exact class, and the
 * service creates the element and attaches it to the process. Next, processLin wires sequence
 * flows and flow nodes together by id. Last, processBpmnDiagram adds diagram shapes and edges that
 * point at elements by id. Both later passes look elements up with getModelElementById, so they
 * depend on every node having been created first.
 */
package help.lixin.workflow.camunda8.service.impl;

import help.lixin.workflow.camunda8.service.IFlowNodeFactoryService;
import help.lixin.workflow.camunda8.service.IProcessDefinitionConvertService;
import help.lixin.workflow.camunda8.service.ctx.FlowNodeContext;
import help.lixin.workflow.di.AbstractElementDefinition;
import help.lixin.workflow.di.BoundsDefinition;
import help.lixin.workflow.di.DiagramDefinition;
import help.lixin.workflow.di.EdgeDefinition;
import help.lixin.workflow.di.LabelDefinition;
import help.lixin.workflow.di.PlaneDefinition;
import help.lixin.workflow.di.ShapeDefinition;
import help.lixin.workflow.di.WaypointDefinition;
import help.lixin.workflow.instance.BaseElementDefinition;
import help.lixin.workflow.instance.FlowNodeDefinition;
import help.lixin.workflow.instance.ProcessDefinition;
import help.lixin.workflow.instance.sequence.SequenceFlowDefinition;

import io.camunda.zeebe.model.bpmn.Bpmn;
import io.camunda.zeebe.model.bpmn.BpmnModelInstance;
import io.camunda.zeebe.model.bpmn.instance.Definitions;
import io.camunda.zeebe.model.bpmn.instance.FlowNode;
import io.camunda.zeebe.model.bpmn.instance.Process;
import io.camunda.zeebe.model.bpmn.instance.SequenceFlow;
import io.camunda.zeebe.model.bpmn.instance.bpmndi.BpmnDiagram;
import io.camunda.zeebe.model.bpmn.instance.bpmndi.BpmnEdge;
import io.camunda.zeebe.model.bpmn.instance.bpmndi.BpmnLabel;
import io.camunda.zeebe.model.bpmn.instance.bpmndi.BpmnPlane;
import io.camunda.zeebe.model.bpmn.instance.bpmndi.BpmnShape;
import io.camunda.zeebe.model.bpmn.instance.dc.Bounds;
import io.camunda.zeebe.model.bpmn.instance.di.Waypoint;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.camunda.bpm.model.xml.instance.ModelElementInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessDefinitionConvertService implements IProcessDefinitionConvertService {

    private final Logger logger = LoggerFactory.getLogger(ProcessDefinitionConvertService.class);

    /**
     * Factory services keyed by the concrete definition class. Lookup uses element.getClass(), so
     * a subclass of a registered type finds no entry. The map starts empty, so a null argument to
     * the constructor or setter leaves a usable but empty registry.
     */
    private Map<Class, IFlowNodeFactoryService> plugins = new ConcurrentHashMap<>();

    /**
     * A null map keeps the empty default, and then any non-empty node list fails on its first
     * node. A non-null map is stored by reference, so entries the caller adds later are seen.
     */
    public ProcessDefinitionConvertService(Map<Class, IFlowNodeFactoryService> plugins) {
        if (Objects.nonNull(plugins)) {
            this.plugins = plugins;
        }
    }


    /**
     * Replaces the whole registry; null is ignored rather than clearing it.
     */
    public void setPlugins(Map<Class, IFlowNodeFactoryService> plugins) {
        if (Objects.nonNull(plugins)) {
            this.plugins = plugins;
        }

    }

    /**
     * Builds a fresh model on each call. An exception from any factory service propagates, and the
     * partly built model is never returned.
     */
    @Override
    public BpmnModelInstance convert(ProcessDefinition processDefinition) throws Exception {

        String id = processDefinition.getId();
        String name = processDefinition.getName();
        // Bpmn.createEmptyModel gives a model with no root, so the Definitions element built below
        // becomes the document root through setDefinitions.
        BpmnModelInstance modelInstance = Bpmn.createEmptyModel();
        Definitions definitions = modelInstance.newInstance(Definitions.class);
        // The target namespace and the bpmn, bpmndi, dc and di prefixes registered below control
        // how elements are written when the model is serialized to XML.
        definitions.setTargetNamespace("http://camunda.org/schema/zeebe/1.0");
        definitions.getDomElement().registerNamespace("bpmn", "http://www.omg.org/spec/BPMN/20100524/MODEL");
        definitions.getDomElement().registerNamespace("bpmndi", "http://www.omg.org/spec/BPMN/20100524/DI");
        definitions.getDomElement().registerNamespace("dc", "http://www.omg.org/spec/DD/20100524/DC");
        definitions.getDomElement().registerNamespace("di", "http://www.omg.org/spec/DD/20100524/DI");
        modelInstance.setDefinitions(definitions);

        Process process = modelInstance.newInstance(Process.class);
        process.setId(id);
        process.setName(name);
        // Marked executable and attached under the definitions root; every factory service appends
        // its element to this process object.
        process.setExecutable(true);
        definitions.addChildElement(process);


        List<BaseElementDefinition> nodes = processDefinition.getNodes();
        // nodes must be non-null. An empty list yields a process with no elements, and elements
        // are created in list order.
        for (BaseElementDefinition element : nodes) {
            FlowNodeContext ctx = new FlowNodeContext(element, modelInstance, process);
            IFlowNodeFactoryService nodePluginService = plugins.get(element.getClass());
            /*
             * 若未找到节点的处理服务
             */
            if (null == nodePluginService) {
                String msg = String.format("不支持[%s]节点", element.getClass());
                throw new RuntimeException(msg);
            }
            // The service only creates and attaches the element. References between elements are
            // resolved later by processLin, so a node may come before the flows it points to.
            nodePluginService.apply(ctx);
        }

        // Must run after every node exists, because it resolves source and target ids against the
        // finished set of elements.
        processLin(modelInstance, processDefinition);

        // Runs last, since shapes and edges point at process elements by id and those elements
        // must already be in the model.
        processBpmnDiagram(modelInstance, definitions, processDefinition);

        // Guarded so the whole model is serialized to a string only when debug logging is on.
        if (logger.isDebugEnabled()) {
            String xml = Bpmn.convertToString(modelInstance);
            logger.debug(xml);
        }

        return modelInstance;
    }

    /**
     * Adds the optional diagram. Without a diagram nothing is added; with a diagram but no plane,
     * only an empty BpmnDiagram is added.
     */
    protected void processBpmnDiagram(BpmnModelInstance modelInstance, Definitions definitions, ProcessDefinition processDefinition) {

        DiagramDefinition diagram = processDefinition.getDiagram();
        if (null != diagram) {

            String id = diagram.getId();

            BpmnDiagram bpmnDiagram = modelInstance.newInstance(BpmnDiagram.class);
            bpmnDiagram.setId(id);
            definitions.addChildElement(bpmnDiagram);

            PlaneDefinition planeDefinition = diagram.getPlane();

            if (null != planeDefinition) {

                String planeId = planeDefinition.getId();
                String planeRef = planeDefinition.getRef();

                BpmnPlane bpmnPlane = modelInstance.newInstance(BpmnPlane.class);
                bpmnDiagram.addChildElement(bpmnPlane);
                bpmnPlane.setId(planeId);
                // The plane is bound to whatever element has the id planeRef, looked up in the
                // model built so far.
                bpmnPlane.setBpmnElement(modelInstance.getModelElementById(planeRef));

                List<AbstractElementDefinition> elements = planeDefinition.getElements();
                if (null != elements) {
                    for (AbstractElementDefinition elementDefinition : elements) {
                        // Each shape or edge is added to the plane in list order. An unsupported
                        // element type aborts the whole conversion with a RuntimeException.
                        createModelElementInstance(modelInstance, bpmnPlane, elementDefinition);
                    }
                }


            }

        }

    }

    /**
     * Links sequence flows and flow nodes in both directions, using ids stored on the definitions.
     * For a flow node, sources and targets are ids of SequenceFlow elements, and they fill its
     * incoming and outgoing lists. For a sequence flow, source and target are ids of flow nodes. A
     * node whose definition type and created element type disagree is skipped by both checks.
     */
    protected void processLin(BpmnModelInstance modelInstance, ProcessDefinition processDefinition) {

        List<BaseElementDefinition> nodes = processDefinition.getNodes();

        for (BaseElementDefinition node : nodes) {
            String nodeId = node.getId();
            // Looked up in the model rather than built anew, so the element created by the factory
            // service is the one modified.
            ModelElementInstance modelElement = modelInstance.getModelElementById(nodeId);
            if (node instanceof FlowNodeDefinition && modelElement instanceof FlowNode) {

                FlowNode flowNode = (FlowNode) modelElement;
                FlowNodeDefinition flowNodeDefinition = (FlowNodeDefinition) node;

                List<String> sources = flowNodeDefinition.getSources();
                List<String> targets = flowNodeDefinition.getTargets();


                if (Objects.nonNull(sources)) {
                    // Each id is resolved and cast to SequenceFlow, and an id naming another
                    // element type throws ClassCastException. For example, sources ["flow_1"] adds
                    // the SequenceFlow with id flow_1 to this node's incoming list.
                    List<SequenceFlow> incomings = sources.stream()
                            .map(source -> modelInstance.getModelElementById(source))
                            .map(source -> (SequenceFlow) source).collect(Collectors.toList());

                    // Appends to the node's existing incoming collection without checking for
                    // duplicates.
                    flowNode.getIncoming().addAll(incomings);
                }

                if (Objects.nonNull(targets)) {
                    List<SequenceFlow> outgoings = targets.stream()
                            .map(target -> modelInstance.getModelElementById(target))
                            .map(target -> (SequenceFlow) target).collect(Collectors.toList());

                    flowNode.getOutgoing().addAll(outgoings);

                }

            }

            // A separate check rather than an else-if; a definition that matches neither branch
            // leaves the element unchanged.
            if (node instanceof SequenceFlowDefinition && modelElement instanceof SequenceFlow) {
                SequenceFlow sequenceFlow = (SequenceFlow) modelElement;
                SequenceFlowDefinition sequenceFlowDefinition = (SequenceFlowDefinition) node;
                String source = sequenceFlowDefinition.getSource();
                String target = sequenceFlowDefinition.getTarget();

                // A null id leaves that end of the flow unset.
                if (Objects.nonNull(source)) {
                    sequenceFlow.setSource(modelInstance.getModelElementById(source));

                }

                if (Objects.nonNull(target)) {
                    sequenceFlow.setTarget(modelInstance.getModelElementById(target));

                }

            }

        }
    }


    /**
     * Dispatches on the DI definition type, with shapes tested before edges. Any other subtype,
     * and also null, reaches the throw.
     */
    protected ModelElementInstance createModelElementInstance(BpmnModelInstance modelInstance, BpmnPlane bpmnPlane, AbstractElementDefinition elementDefinition) {

        if (elementDefinition instanceof ShapeDefinition) {
            return createBpmnShape(modelInstance, bpmnPlane, elementDefinition);
        }

        if (elementDefinition instanceof EdgeDefinition) {
            return createBpmnEdge(modelInstance, bpmnPlane, elementDefinition);
        }


        throw new RuntimeException("不支持的元素");
    }

    /**
     * Builds a BpmnEdge on the plane in this order: id, referenced element, an optional label with
     * optional bounds, then waypoints.
     */
    protected BpmnEdge createBpmnEdge(BpmnModelInstance modelInstance, BpmnPlane bpmnPlane, AbstractElementDefinition elementDefinition) {
        EdgeDefinition edgeDefinition = (EdgeDefinition) elementDefinition;
        BpmnEdge edge = modelInstance.newInstance(BpmnEdge.class);
        // The edge is attached to the plane before its attributes and children are set; labels,
        // bounds and waypoints are handled the same way.
        bpmnPlane.addChildElement(edge);


        String id = edgeDefinition.getId();
        String ref = edgeDefinition.getRef();
        edge.setId(id);
        // ref is resolved against the model built by the earlier passes.
        edge.setBpmnElement(modelInstance.getModelElementById(ref));

        LabelDefinition labelDefinition = edgeDefinition.getLabel();

        if (null != labelDefinition) {
            BpmnLabel bpmnLabel = modelInstance.newInstance(BpmnLabel.class);
            edge.addChildElement(bpmnLabel);
            bpmnLabel.setId(labelDefinition.getId());

            BoundsDefinition labelDefinitionBounds = labelDefinition.getBounds();
            if (null != labelDefinitionBounds) {
                Bounds bounds = modelInstance.newInstance(Bounds.class);
                bpmnLabel.addChildElement(bounds);
                bounds.setX(labelDefinitionBounds.getX());
                bounds.setY(labelDefinitionBounds.getY());
                bounds.setWidth(labelDefinitionBounds.getWidth());
                bounds.setHeight(labelDefinitionBounds.getHeight());
            }
        }


        List<WaypointDefinition> waypoints = edgeDefinition.getWaypoints();

        // Waypoints are appended in list order, and that order is the path of the drawn line; a
        // null list gives an edge with no waypoints.
        if (null != waypoints) {
            for (WaypointDefinition waypointDefinition : waypoints) {
                Waypoint waypoint = modelInstance.newInstance(Waypoint.class);
                edge.addChildElement(waypoint);
                waypoint.setX(waypointDefinition.getX());
                waypoint.setY(waypointDefinition.getY());
            }
        }

        return edge;

    }

    /**
     * Follows the same steps as createBpmnEdge, but adds the shape's own bounds instead of
     * waypoints.
     */
    protected BpmnShape createBpmnShape(BpmnModelInstance modelInstance, BpmnPlane bpmnPlane, AbstractElementDefinition elementDefinition) {

        ShapeDefinition shapeDefinition = (ShapeDefinition) elementDefinition;
        BpmnShape shape = modelInstance.newInstance(BpmnShape.class);
        bpmnPlane.addChildElement(shape);
        shape.setId(shapeDefinition.getId());
        // Links the shape to the model element whose id is ref.
        shape.setBpmnElement(modelInstance.getModelElementById(shapeDefinition.getRef()));

        LabelDefinition labelDefinition = shapeDefinition.getLabel();

        if (null != labelDefinition) {
            BpmnLabel bpmnLabel = modelInstance.newInstance(BpmnLabel.class);
            shape.addChildElement(bpmnLabel);
            bpmnLabel.setId(labelDefinition.getId());

            BoundsDefinition labelDefinitionBounds = labelDefinition.getBounds();
            if (null != labelDefinitionBounds) {
                Bounds bounds = modelInstance.newInstance(Bounds.class);
                bpmnLabel.addChildElement(bounds);
                bounds.setX(labelDefinitionBounds.getX());
                bounds.setY(labelDefinitionBounds.getY());
                bounds.setWidth(labelDefinitionBounds.getWidth());
                bounds.setHeight(labelDefinitionBounds.getHeight());
            }
        }

        // The shape's own bounds are a child of the shape, separate from the label bounds above.
        // When both exist, the label and its bounds are added first.
        BoundsDefinition shapeBoundsDefinition = shapeDefinition.getBounds();
        if (null != shapeBoundsDefinition) {
            Bounds bounds = modelInstance.newInstance(Bounds.class);
            shape.addChildElement(bounds);
            bounds.setX(shapeBoundsDefinition.getX());
            bounds.setY(shapeBoundsDefinition.getY());
            bounds.setWidth(shapeBoundsDefinition.getWidth());
            bounds.setHeight(shapeBoundsDefinition.getHeight());
        }

        return shape;
    }


}

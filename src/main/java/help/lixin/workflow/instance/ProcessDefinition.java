/*
 * A mutable bean that the converter turns into a BPMN model. id and name become the process's id
 * and name, and nodes holds both flow nodes and sequence flows, which refer to each other by id.
 */
package help.lixin.workflow.instance;

import help.lixin.workflow.di.DiagramDefinition;
import java.util.List;

/**
 * A workflow definition: its nodes (flow nodes and sequence flows) and their diagram.
 */
public class ProcessDefinition {

    private String id;

    private String name;

    private List<BaseElementDefinition> nodes;

    /**
     * May be left null, as the example definition leaves it; the converter test adds one whose
     * plane refers to the process id.
     */
    private DiagramDefinition diagram;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<BaseElementDefinition> getNodes() {
        return nodes;
    }

    public void setNodes(List<BaseElementDefinition> nodes) {
        this.nodes = nodes;
    }

    public DiagramDefinition getDiagram() {
        return diagram;
    }

    public void setDiagram(DiagramDefinition diagram) {
        this.diagram = diagram;
    }
}

package help.lixin.workflow.di;

import java.util.List;

/**
 * The plane of a diagram. ref is the id of the process it draws.
 */
public class PlaneDefinition {

    private String id;

    private String ref;

    private List<AbstractElementDefinition> elements;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public List<AbstractElementDefinition> getElements() {
        return elements;
    }

    public void setElements(List<AbstractElementDefinition> elements) {
        this.elements = elements;
    }
}

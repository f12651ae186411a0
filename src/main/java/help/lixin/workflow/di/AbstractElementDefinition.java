package help.lixin.workflow.di;

/**
 * A shape or an edge of a plane. ref is the id of the element it draws.
 */
public abstract class AbstractElementDefinition {

    private String id;

    private String ref;

    private LabelDefinition label;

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

    public LabelDefinition getLabel() {
        return label;
    }

    public void setLabel(LabelDefinition label) {
        this.label = label;
    }
}

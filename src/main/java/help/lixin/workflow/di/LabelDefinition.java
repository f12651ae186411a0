/*
 * A label's own id and bounds; in the converted model these become the shape's BPMN label, with a
 * position separate from the shape's bounds.
 */
package help.lixin.workflow.di;

/**
 * The label of a shape or an edge.
 */
public class LabelDefinition {

    private String id;

    private BoundsDefinition bounds;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public BoundsDefinition getBounds() {
        return bounds;
    }

    public void setBounds(BoundsDefinition bounds) {
        this.bounds = bounds;
    }
}

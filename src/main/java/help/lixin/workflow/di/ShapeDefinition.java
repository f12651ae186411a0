/*
 * Adds bounds to the id, ref and label it inherits; ref names a flow node's id.
 */
package help.lixin.workflow.di;

/**
 * The shape of a flow node.
 */
public class ShapeDefinition extends AbstractElementDefinition {

    private BoundsDefinition bounds;

    public BoundsDefinition getBounds() {
        return bounds;
    }

    public void setBounds(BoundsDefinition bounds) {
        this.bounds = bounds;
    }
}

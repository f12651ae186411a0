package help.lixin.workflow.instance.sequence;

import help.lixin.workflow.instance.BaseElementDefinition;

/**
 * A sequence flow. source and target are ids of flow nodes.
 */
public class SequenceFlowDefinition extends BaseElementDefinition {

    private String source;

    private String target;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}

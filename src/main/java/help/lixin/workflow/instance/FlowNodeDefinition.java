package help.lixin.workflow.instance;

import java.util.List;

/**
 * A node that sequence flows connect. sources and targets are ids of its incoming and outgoing sequence flows.
 */
public class FlowNodeDefinition extends BaseElementDefinition {

    private List<String> sources;

    private List<String> targets;

    public List<String> getSources() {
        return sources;
    }

    public void setSources(List<String> sources) {
        this.sources = sources;
    }

    public List<String> getTargets() {
        return targets;
    }

    public void setTargets(List<String> targets) {
        this.targets = targets;
    }
}

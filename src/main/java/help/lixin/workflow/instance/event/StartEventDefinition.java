package help.lixin.workflow.instance.event;

import help.lixin.workflow.instance.FlowNodeDefinition;

/**
 * The start event of a process.
 */
public class StartEventDefinition extends FlowNodeDefinition {
}

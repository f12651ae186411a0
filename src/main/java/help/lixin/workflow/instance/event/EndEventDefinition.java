package help.lixin.workflow.instance.event;

import help.lixin.workflow.instance.FlowNodeDefinition;

/**
 * The end event of a process.
 */
public class EndEventDefinition extends FlowNodeDefinition {
}

/*
 * Contract for a factory that handles one flow-node class, named by support().
 */
package help.lixin.workflow.camunda8.service;

import help.lixin.workflow.camunda8.service.ctx.FlowNodeContext;

public interface IFlowNodeFactoryService {
    Class support();

    void apply(FlowNodeContext context) throws Exception;
}

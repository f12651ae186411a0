/*
 * Hook that adjusts the ZeebeClientBuilder before the client is built.
 */
package help.lixin.workflow.camunda8.service;

import io.camunda.zeebe.client.ZeebeClientBuilder;

public interface IZeebeClientCustomize {
    void customize(ZeebeClientBuilder zeebeClientBuilder);
}

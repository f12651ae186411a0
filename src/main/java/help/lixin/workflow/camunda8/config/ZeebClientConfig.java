/*
 * Creates the application's ZeebeClient unless another ZeebeClient bean already exists, connecting
 * in plaintext to the gateway address from ZeebeProperties with a 60-second default request
 * timeout.
 */
package help.lixin.workflow.camunda8.config;

import help.lixin.workflow.camunda8.properties.ZeebeProperties;
import help.lixin.workflow.camunda8.service.IZeebeClientCustomize;

import io.camunda.zeebe.client.ZeebeClient;
import io.camunda.zeebe.client.ZeebeClientBuilder;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ZeebClientConfig {

    @Bean
    @ConditionalOnMissingBean
    public ZeebeClient zeebeClient(ZeebeProperties zeebeProperties,
                                   @Autowired(required = false)
                                   IZeebeClientCustomize zeebeClientCustomize) {
        // 1. ZeebeClientBuilder builder
        ZeebeClientBuilder zeebeClientBuilder = ZeebeClient.newClientBuilder()
                .defaultRequestTimeout(Duration.ofSeconds(60))
                .gatewayAddress(zeebeProperties.getAddress())
                .usePlaintext();
        // 2. Apply optional customizer to ZeebeClientBuilder
        if (null != zeebeClientCustomize) {
            // The customizer runs after the defaults and before build(), so any setting it makes
            // on the builder replaces the one set above, such as a TLS or timeout choice.
            zeebeClientCustomize.customize(zeebeClientBuilder);
        }
        // 3. Build Client
        return zeebeClientBuilder.build();
    }


}

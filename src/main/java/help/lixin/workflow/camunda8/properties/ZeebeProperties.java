package help.lixin.workflow.camunda8.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings under the zeebe prefix. address is the gateway's host:port.
 */
@ConfigurationProperties(prefix = "zeebe")
public class ZeebeProperties {

    private String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}

package help.lixin.workflow.instance.task;

import help.lixin.workflow.instance.FlowNodeDefinition;

/**
 * A service task: the plugin that does its work, and that plugin's params.
 */
public class ServiceTaskDefinition extends FlowNodeDefinition {

    private String plugin;

    private String params;

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}

package help.lixin.workflow.dto;

/**
 * The outcome of a deployment: the engine's definition id and key, the name and the version.
 */
public class ProcessDefinitionDeployResult {

    private String id;

    private String key;

    private String name;

    private int version;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}

/*
 * The top of the drawing data: one plane holding shapes and edges. ProcessDefinition keeps it in
 * its diagram field, which stays null unless set.
 */
package help.lixin.workflow.di;

/**
 * The diagram of a ProcessDefinition.
 */
public class DiagramDefinition {

    private String id;

    private PlaneDefinition plane;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public PlaneDefinition getPlane() {
        return plane;
    }

    public void setPlane(PlaneDefinition plane) {
        this.plane = plane;
    }
}

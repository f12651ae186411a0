/*
 * A mutable bean of four doubles that default to 0.0 when unset. The converter copies them into
 * the BPMN DI bounds of a shape or label; the converter test traces (100, 80, 100, 80) through
 * unchanged.
 */
package help.lixin.workflow.di;

/**
 * Position and size of a shape or a label.
 */
public class BoundsDefinition {

    private double x;

    private double y;

    private double width;

    private double height;

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }
}

package kd.bos.workflow.bpmn.model;

/**
 * How far something is drawn from the point it belongs to.
 */
public class GraphicOffset {

    /**
     * Both offsets are plain doubles with no range check, so negative values are kept as given.
     */
    protected double x;
    protected double y;

    public GraphicOffset(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}

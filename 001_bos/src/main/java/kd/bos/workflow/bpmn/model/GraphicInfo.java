/*
 * Keeps an element's drawn position and size as four doubles behind plain getters and setters.
 */
package kd.bos.workflow.bpmn.model;

/**
 * Where and how large an element is drawn.
 */
public class GraphicInfo {

    protected double x;
    protected double y;
    /**
     * Every value starts at 0.0 until set, and no setter checks its argument, so a zero or
     * negative width or height is stored as given.
     */
    protected double width;
    protected double height;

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

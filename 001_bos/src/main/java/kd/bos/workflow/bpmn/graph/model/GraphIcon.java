/*
 * Plain getters and setters hold each value; the icon data only grows through addIconData, under
 * names the caller chooses.
 */
package kd.bos.workflow.bpmn.graph.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.bpmn.model.GraphicOffset;

/**
 * An icon drawn on an element of a graph: its shape, size, place relative to the element and the
 * data it carries.
 */
public class GraphIcon {

    protected String shape;
    protected double width;
    protected double height;
    protected GraphicOffset offset;
    /**
     * Created empty with each icon, so getIconData never returns null and hands out the map
     * itself. Adding under an existing name replaces the value, and no order is kept.
     */
    protected Map<String, Object> iconData = new HashMap<>();

    public String getShape() {
        return shape;
    }

    public void setShape(String shape) {
        this.shape = shape;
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

    public GraphicOffset getOffset() {
        return offset;
    }

    public void setOffset(GraphicOffset offset) {
        this.offset = offset;
    }

    public Map<String, Object> getIconData() {
        return iconData;
    }

    public void addIconData(String name, Object value) {
        iconData.put(name, value);
    }
}

package kd.bos.workflow.bpmn.model;

/**
 * How a node coordinates its tasks with other users by itself: whether the coordinators may
 * change the bill's fields.
 */
public class AutoCoordinateModel {

    /**
     * Defaults to false until set. The bean property name is autoCoordianteFieldModify, spelled as
     * here, in the getter and setter.
     */
    protected boolean autoCoordianteFieldModify;

    public boolean isAutoCoordianteFieldModify() {
        return autoCoordianteFieldModify;
    }

    public void setAutoCoordianteFieldModify(boolean autoCoordianteFieldModify) {
        this.autoCoordianteFieldModify = autoCoordianteFieldModify;
    }
}

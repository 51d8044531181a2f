// Stand-in for the host platform's direction of a split container's panel.
package kd.bos.form.control;

public enum SplitDirection {
    left
}

// Stand-in for the host platform's registry of control types: custom controls register their
// class; the form host makes controls from the layout, so nothing is kept.
package kd.bos.form;

public class ControlTypes {

    private ControlTypes() {
    }

    public static void register(Class<?> type) {
        // nothing to keep
    }
}

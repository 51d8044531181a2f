// Stand-in for the host platform's after-F7-select listener of a base data field.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent e);
}

// Stand-in for the host platform's before-F7-select listener of a base data field.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent e);
}

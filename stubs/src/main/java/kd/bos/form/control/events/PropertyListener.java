// Stand-in for the host platform's property button listener of a designer control.
package kd.bos.form.control.events;

public interface PropertyListener {

    void click(PropertyEvent e);
}

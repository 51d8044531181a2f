// Stand-in for the host platform's sign callback listener; a listener may leave callbacks unheard.
package kd.bos.form;

public interface SignCallbackLisenter {

    default void signCallback(SignCallbackEvent e) {
    }
}

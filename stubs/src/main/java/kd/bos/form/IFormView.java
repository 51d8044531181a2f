// Stand-in for the host platform's form view: what a plugin asks of its form and of the client.
package kd.bos.form;

public interface IFormView {

    void showErrorNotification(String message);

    void showMessage(String message);
}

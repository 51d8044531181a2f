// Stand-in for the host platform's mobile form view.
package kd.bos.mvc.form;

public class MobileFormView extends FormView {
}

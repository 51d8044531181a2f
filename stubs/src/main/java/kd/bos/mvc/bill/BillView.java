// Stand-in for the host platform's bill view: a form view whose model holds one bill, loaded from
// the store when the show parameter names its primary key.
package kd.bos.mvc.bill;

import kd.bos.mvc.form.FormView;

public class BillView extends FormView {
}

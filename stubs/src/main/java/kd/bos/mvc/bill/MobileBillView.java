// Stand-in for the host platform's mobile bill view.
package kd.bos.mvc.bill;

public class MobileBillView extends BillView {
}

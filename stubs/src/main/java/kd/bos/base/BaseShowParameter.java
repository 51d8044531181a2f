// Stand-in for the host platform's base data show parameter: shown as a bill.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}

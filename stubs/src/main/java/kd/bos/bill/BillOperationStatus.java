// Stand-in for the host platform's operation status of a bill.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}

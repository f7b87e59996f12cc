// Stand-in of the platform's kd.bos.bill.BillOperationStatus.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}

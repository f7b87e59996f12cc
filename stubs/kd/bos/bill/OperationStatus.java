// Stand-in of the platform's kd.bos.bill.OperationStatus.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}

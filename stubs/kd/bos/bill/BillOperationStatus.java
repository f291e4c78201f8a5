// Stand-in of the host platform: bill status a bill form opens in.
package kd.bos.bill;

public enum BillOperationStatus {
    VIEW
}

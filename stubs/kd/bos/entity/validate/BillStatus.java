// Stand-in of the host platform: bill status (C audited).
package kd.bos.entity.validate;

public enum BillStatus {
    C
}

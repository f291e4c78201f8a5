// Stand-in of the host platform: type of a bill entity.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private final String billStatus;

    public BillEntityType(String name, String billStatus) {
        super(name);
        this.billStatus = billStatus;
    }

    public String getBillStatus() {
        return billStatus;
    }
}

/*
 * Plain bean pairing a basedata row's id with its number. The id is typed Object, so any key type
 * fits, and the no-argument constructor leaves both fields null.
 */
package kd.data.idi.data.basedata;

/** A reference to a basedata row by its id and number. */
public class StandardBaseDataConfig {

    private Object id;
    private String number;

    public StandardBaseDataConfig() {
    }

    public StandardBaseDataConfig(Object id, String number) {
        this.id = id;
        this.number = number;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}

// Stand-in of the host platform: kind of confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}

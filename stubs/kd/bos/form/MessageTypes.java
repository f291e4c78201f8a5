// Stand-in of the host platform: kind of message box.
package kd.bos.form;

public enum MessageTypes {
    Default
}

// Stand-in of the host platform: a toolbar (its items are clicked by key).
package kd.bos.form.control;

public class Toolbar extends Control {
}

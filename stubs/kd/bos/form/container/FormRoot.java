// Stand-in of the host platform: the root control of a form (key: the form id).
package kd.bos.form.container;

public class FormRoot extends Container {
}

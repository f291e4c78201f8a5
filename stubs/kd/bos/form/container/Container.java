// Stand-in of the host platform: a container control.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
}

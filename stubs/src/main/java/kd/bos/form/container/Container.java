// Stand-in for the platform's container control.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
}

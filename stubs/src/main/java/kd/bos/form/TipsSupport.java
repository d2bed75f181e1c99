// Stand-in for the platform's control with tips.
package kd.bos.form;

import kd.bos.form.control.Control;

public class TipsSupport extends Control {
}

// Stand-in for the platform's button control: a plain control.
package kd.bos.form.control;

public class Button extends Control {
}

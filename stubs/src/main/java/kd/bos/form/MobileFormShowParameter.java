// Stand-in for the platform's mobile form show parameter: a form opened with it is a mobile view.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {

	private static final long serialVersionUID = 1L;
}

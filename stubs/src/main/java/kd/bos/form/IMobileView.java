// Stand-in for the platform's mobile view: the view of a mobile form.
package kd.bos.form;

public interface IMobileView extends IFormView {
}

// Stand-in for the platform's bill view: the view of a form with a bill entity.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
}

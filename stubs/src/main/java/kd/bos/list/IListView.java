// Stand-in for the platform's list view: the view of a bill list.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {

	String getBillFormId();
}

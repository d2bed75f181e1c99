// Stand-in for the platform's bill view: the view of a form with a bill entity.
package kd.bos.stub;

import kd.bos.bill.IBillView;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.metadata.form.FormMetadata;

public class BillView extends FormView implements IBillView {

	public BillView(FormMetadata meta, FormShowParameter showParameter, IDataModel model) {
		super(meta, showParameter, model);
	}
}

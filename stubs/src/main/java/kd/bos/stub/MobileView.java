// Stand-in for the platform's mobile view: the view of a form opened on the mobile client.
package kd.bos.stub;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.metadata.form.FormMetadata;

public class MobileView extends FormView implements IMobileView {

	public MobileView(FormMetadata meta, FormShowParameter showParameter, IDataModel model) {
		super(meta, showParameter, model);
	}
}

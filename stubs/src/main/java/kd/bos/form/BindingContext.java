// Stand-in for the platform's binding context: the data entity and row that a control is bound to.
package kd.bos.form;

public class BindingContext {

	private final Object dataEntity;

	private final int rowIndex;

	public BindingContext(Object dataEntity, int rowIndex) {
		this.dataEntity = dataEntity;
		this.rowIndex = rowIndex;
	}

	public Object getDataEntity() {
		return dataEntity;
	}

	public int getRowIndex() {
		return rowIndex;
	}
}

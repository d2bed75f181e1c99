// Stand-in for the platform's bill entity type: a main entity type with a bill number property.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

	private static final long serialVersionUID = 1L;

	private String billNo;

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}
}

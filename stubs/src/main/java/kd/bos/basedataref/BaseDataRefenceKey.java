// Stand-in for the platform's base-data reference: which entity's table and column refer to a base-data row.
package kd.bos.basedataref;

public class BaseDataRefenceKey {

	private final String refEntityKey;

	private final String refTable;

	private final String refCol;

	private final String baseTableName;

	private final Object basePKValue;

	public BaseDataRefenceKey(String refEntityKey, String refTable, String refCol, String baseTableName, Object basePKValue) {
		this.refEntityKey = refEntityKey;
		this.refTable = refTable;
		this.refCol = refCol;
		this.baseTableName = baseTableName;
		this.basePKValue = basePKValue;
	}

	public String getRefEntityKey() {
		return refEntityKey;
	}

	public String getRefTable() {
		return refTable;
	}

	public String getRefCol() {
		return refCol;
	}

	public String getBaseTableName() {
		return baseTableName;
	}

	public Object getBasePKValue() {
		return basePKValue;
	}
}

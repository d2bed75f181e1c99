// Stand-in for the platform's database SQL parameter, the same as the data-entity one.
package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {

	public SqlParameter(String name, int sqlType, Object value) {
		super(name, sqlType, value);
	}
}

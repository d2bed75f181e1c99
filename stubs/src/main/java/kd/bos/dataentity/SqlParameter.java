// Stand-in for the platform's SQL parameter: a named value bound to a statement's next '?'.
package kd.bos.dataentity;

public class SqlParameter {

	private final String name;

	private final Object value;

	public SqlParameter(String name, int sqlType, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}

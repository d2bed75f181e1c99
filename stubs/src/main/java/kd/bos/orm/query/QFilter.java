// Stand-in for the platform's query filter: property, operator ("=", "in", ...) and value, joined in place with and/or; the store turns it into SQL over the entity's columns.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;

public class QFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String property;

	private final String cp;

	private final Object value;

	private final List<Object[]> joined = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		joined.add(new Object[] {"AND", filter});
		return this;
	}

	public QFilter or(QFilter filter) {
		joined.add(new Object[] {"OR", filter});
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	/**
	 * The SQL condition, its values added to params; column gives a property's column, and turns a
	 * value to the column's type.
	 */
	public String toSql(BiFunction<String, Object, Object[]> column, List<Object> params) {
		String sql = condition(column, params);
		for (Object[] join : joined) {
			sql = "(" + sql + ") " + join[0] + " (" + ((QFilter) join[1]).toSql(column, params) + ")";
		}
		return sql;
	}

	private String condition(BiFunction<String, Object, Object[]> column, List<Object> params) {
		if ("in".equalsIgnoreCase(cp)) {
			List<Object> values = new ArrayList<>();
			if (value instanceof Collection) {
				values.addAll((Collection<?>) value);
			} else if (value != null && value.getClass().isArray()) {
				for (int i = 0; i < Array.getLength(value); i++) {
					values.add(Array.get(value, i));
				}
			} else {
				values.add(value);
			}
			if (values.isEmpty()) {
				return "1 = 0";
			}
			StringBuilder sql = new StringBuilder();
			for (Object each : values) {
				Object[] col = column.apply(property, each);
				sql.append(sql.length() == 0 ? col[0] + " IN (?" : ", ?");
				params.add(col[1]);
			}
			return sql.append(")").toString();
		}
		Object[] col = column.apply(property, value);
		if (value == null) {
			return col[0] + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
		}
		params.add(col[1]);
		return col[0] + " " + cp + " ?";
	}
}

// Stand-in for the platform's ORM engine: keeps DynamicObjects in the H2 tables of their types (a collection's rows in its item type's table, linked by the owner's key column), making the tables as needed.
package kd.bos.stub;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

/**
 * Stores and loads DynamicObjects through JDBC, creating each type's table and columns the first
 * time the type is used (tracked in READY), with quoted upper-case names taken from the alias or
 * else the name. save MERGEs each object by primary key, first giving it a generated id when the
 * key is null, zero or blank. It then deletes and rewrites the object's collection rows,
 * renumbering seq from 1; those rows sit in the item type's table, linked by a column named after
 * the owner's key column. load turns QFilters and an order string into SQL (ordered by primary key
 * by default) and fills collections with recursive selects. delete removes child rows depth-first
 * before their parents.
 */
public class Store {

	private static final Set<DynamicObjectType> READY = ConcurrentHashMap.newKeySet();

	private static String table(DynamicObjectType type) {
		return quote(type.getAlias() != null ? type.getAlias() : type.getName());
	}

	private static String column(DynamicProperty prop) {
		return quote(prop.getAlias() != null ? prop.getAlias() : prop.getName());
	}

	private static String quote(String name) {
		return '"' + name.toUpperCase(Locale.ROOT) + '"';
	}

	private static DynamicProperty pk(DynamicObjectType type) {
		return (DynamicProperty) type.getPrimaryKey();
	}

	/** The properties kept in the type's own columns. */
	private static List<DynamicProperty> columns(DynamicObjectType type) {
		List<DynamicProperty> columns = new ArrayList<>();
		for (DynamicProperty prop : type.getProperties()) {
			if (!prop.isDbIgnore() && prop.getItemType() == null && prop.getPropertyType() != DynamicObject.class) {
				columns.add(prop);
			}
		}
		return columns;
	}

	private static List<DynamicProperty> collections(DynamicObjectType type) {
		List<DynamicProperty> collections = new ArrayList<>();
		for (DynamicProperty prop : type.getProperties()) {
			if (prop.getItemType() != null && !prop.getItemType().isDbIgnore()) {
				collections.add(prop);
			}
		}
		return collections;
	}

	private static String sqlType(Class<?> type) {
		if (type == Long.class) {
			return "BIGINT";
		}
		if (type == Integer.class) {
			return "INT";
		}
		if (type == Date.class) {
			return "TIMESTAMP";
		}
		if (type == Boolean.class) {
			return "BOOLEAN";
		}
		return type == BigDecimal.class ? "DECIMAL(23,10)" : "VARCHAR";
	}

	private static synchronized void ensure(Connection c, DynamicObjectType type, String link) throws SQLException {
		if (!READY.add(type)) {
			return;
		}
		DynamicProperty pk = pk(type);
		update(c, "CREATE TABLE IF NOT EXISTS " + table(type) + " (" + column(pk) + " " + sqlType(pk.getPropertyType()) + " PRIMARY KEY)");
		for (DynamicProperty prop : columns(type)) {
			update(c, "ALTER TABLE " + table(type) + " ADD COLUMN IF NOT EXISTS " + column(prop) + " " + sqlType(prop.getPropertyType()));
		}
		if (link != null) {
			update(c, "ALTER TABLE " + table(type) + " ADD COLUMN IF NOT EXISTS " + link + " BIGINT");
		}
		for (DynamicProperty prop : collections(type)) {
			ensure(c, prop.getItemType(), column(pk));
		}
	}

	private static int update(Connection c, String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = DB.prepare(c, sql, params)) {
			return ps.executeUpdate();
		}
	}

	private static Object toColumn(Object value) {
		return DB.toColumn(value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value);
	}

	private static Object fromColumn(DynamicProperty prop, Object value) {
		Class<?> type = prop.getPropertyType();
		if (value instanceof String && type == LocaleString.class) {
			return new LocaleString((String) value);
		}
		if (value instanceof Number && type == Long.class) {
			return ((Number) value).longValue();
		}
		return value instanceof Number && type == Integer.class ? ((Number) value).intValue() : value;
	}

	/** A filter's property as [column, value in the column's type]. */
	private static Object[] filterColumn(DynamicObjectType type, String property, Object value) {
		DynamicProperty prop = type.getProperty(property);
		if (prop == null) {
			throw new IllegalArgumentException("property " + property + " is not on " + type.getName());
		}
		boolean text = prop.getPropertyType() == String.class || prop.getPropertyType() == LocaleString.class;
		return new Object[] {column(prop), value != null && text ? value.toString() : toColumn(value)};
	}

	private static String where(DynamicObjectType type, QFilter[] filters, List<Object> params) {
		StringBuilder sql = new StringBuilder();
		for (int i = 0; filters != null && i < filters.length; i++) {
			if (filters[i] != null) {
				sql.append(sql.length() == 0 ? " WHERE (" : " AND (")
						.append(filters[i].toSql((property, value) -> filterColumn(type, property, value), params)).append(')');
			}
		}
		return sql.toString();
	}

	private static String orderBy(DynamicObjectType type, String orderBy) {
		if (orderBy == null || orderBy.isBlank()) {
			return " ORDER BY " + column(pk(type));
		}
		StringBuilder sql = new StringBuilder();
		for (String part : orderBy.split(",")) {
			String[] words = part.trim().split("\\s+");
			sql.append(sql.length() == 0 ? " ORDER BY " : ", ").append(filterColumn(type, words[0], null)[0]);
			sql.append(words.length > 1 ? " " + words[1] : "");
		}
		return sql.toString();
	}

	public static void save(DynamicObject[] objs) {
		try (Connection c = DB.connect()) {
			for (DynamicObject obj : objs) {
				ensure(c, obj.getDataEntityType(), null);
				write(c, obj, null, null);
			}
		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.sQL, e.getMessage());
		}
	}

	private static void write(Connection c, DynamicObject obj, String link, Object linkValue) throws SQLException {
		DynamicObjectType type = obj.getDataEntityType();
		DynamicProperty pk = pk(type);
		Object pkValue = obj.getPkValue();
		if (pkValue == null || "0".equals(pkValue.toString()) || pkValue.toString().isBlank()) {
			long id = DB.genGlobalLongId();
			pkValue = pk.getPropertyType() == String.class ? String.valueOf(id) : (Object) id;
			pk.setValueFast(obj, pkValue);
		}
		List<Object> values = new ArrayList<>();
		StringBuilder names = new StringBuilder();
		for (DynamicProperty prop : columns(type)) {
			values.add(toColumn(prop.getValueFast(obj)));
			names.append(names.length() == 0 ? "" : ", ").append(column(prop));
		}
		if (link != null) {
			values.add(linkValue);
			names.append(", ").append(link);
		}
		update(c, "MERGE INTO " + table(type) + " (" + names + ") KEY (" + column(pk) + ") VALUES (" + "?, ".repeat(values.size() - 1) + "?)", values.toArray());
		for (DynamicProperty prop : collections(type)) {
			deleteRows(c, prop.getItemType(), column(pk), pkValue);
			int seq = 0;
			for (DynamicObject row : (Collection<DynamicObject>) prop.getValueFast(obj)) {
				DynamicProperty seqProp = row.getDataEntityType().getProperty("seq");
				if (seqProp != null) {
					seqProp.setValueFast(row, ++seq);
				}
				write(c, row, column(pk), toColumn(pkValue));
			}
		}
		obj.getDataEntityState().setFromDatabase(true);
	}

	/** Deletes the rows linked to an owner, with their own rows below them. */
	private static void deleteRows(Connection c, DynamicObjectType type, String link, Object linkValue) throws SQLException {
		for (Object pk : keys(c, "SELECT " + column(pk(type)) + " FROM " + table(type) + " WHERE " + link + " = ?", toColumn(linkValue))) {
			deleteBelow(c, type, pk);
		}
		update(c, "DELETE FROM " + table(type) + " WHERE " + link + " = ?", toColumn(linkValue));
	}

	private static void deleteBelow(Connection c, DynamicObjectType type, Object pk) throws SQLException {
		for (DynamicProperty prop : collections(type)) {
			deleteRows(c, prop.getItemType(), column(pk(type)), pk);
		}
	}

	private static List<Object> keys(Connection c, String sql, Object... params) throws SQLException {
		List<Object> keys = new ArrayList<>();
		try (PreparedStatement ps = DB.prepare(c, sql, params)) {
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					keys.add(rs.getObject(1));
				}
			}
		}
		return keys;
	}

	public static List<DynamicObject> load(DynamicObjectType type, QFilter[] filters, String orderBy) {
		List<Object> params = new ArrayList<>();
		String sql = "SELECT * FROM " + table(type) + where(type, filters, params) + orderBy(type, orderBy);
		try (Connection c = DB.connect()) {
			ensure(c, type, null);
			return read(c, type, sql, params.toArray());
		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.sQL, e.getMessage());
		}
	}

	private static List<DynamicObject> read(Connection c, DynamicObjectType type, String sql, Object... params) throws SQLException {
		List<DynamicObject> objs = new ArrayList<>();
		try (PreparedStatement ps = DB.prepare(c, sql, params)) {
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					DynamicObject obj = new DynamicObject(type);
					for (DynamicProperty prop : columns(type)) {
						obj.putValueOf(prop, fromColumn(prop, rs.getObject(column(prop).replace("\"", ""))));
					}
					obj.getDataEntityState().setFromDatabase(true);
					objs.add(obj);
				}
			}
		}
		for (DynamicObject obj : objs) {
			for (DynamicProperty prop : collections(type)) {
				DynamicObjectType item = prop.getItemType();
				String order = item.getProperty("seq") != null ? " ORDER BY \"FSEQ\"" : orderBy(item, null);
				((DynamicObjectCollection) prop.getValueFast(obj)).addAll(read(c, item,
						"SELECT * FROM " + table(item) + " WHERE " + column(pk(type)) + " = ?" + order, toColumn(obj.getPkValue())));
			}
		}
		return objs;
	}

	/** The [table, column] pairs of the type and its rows whose base-data references hold pk of the base entity. */
	public static List<String[]> references(DynamicObjectType type, String baseEntity, Object pk) {
		List<String[]> refs = new ArrayList<>();
		try (Connection c = DB.connect()) {
			ensure(c, type, null);
			references(c, type, baseEntity, pk, refs);
		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.sQL, e.getMessage());
		}
		return refs;
	}

	private static void references(Connection c, DynamicObjectType type, String baseEntity, Object pk, List<String[]> refs) throws SQLException {
		for (DynamicProperty prop : type.getProperties()) {
			if (prop instanceof BasedataProp && baseEntity.equals(((BasedataProp) prop).getBaseEntityId())) {
				DynamicProperty id = type.getProperty(prop.getName() + "_id");
				if (!keys(c, "SELECT 1 FROM " + table(type) + " WHERE " + column(id) + " = ?", toColumn(pk)).isEmpty()) {
					refs.add(new String[] {type.getAlias() != null ? type.getAlias() : type.getName(), id.getAlias() != null ? id.getAlias() : id.getName()});
				}
			} else if (prop.getItemType() != null && !prop.getItemType().isDbIgnore()) {
				references(c, prop.getItemType(), baseEntity, pk, refs);
			}
		}
	}

	public static int delete(DynamicObjectType type, QFilter[] filters) {
		List<Object> params = new ArrayList<>();
		String where = where(type, filters, params);
		try (Connection c = DB.connect()) {
			ensure(c, type, null);
			for (Object pk : keys(c, "SELECT " + column(pk(type)) + " FROM " + table(type) + where, params.toArray())) {
				deleteBelow(c, type, pk);
			}
			return update(c, "DELETE FROM " + table(type) + where, params.toArray());
		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.sQL, e.getMessage());
		}
	}
}

// Stand-in for the platform's database access: one H2 in-memory database per JVM, set up from /schema.sql at first use; the code's SQL runs as given; ids come from one counter that starts past the int range, as the platform's long ids do.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DB {

	private static final String URL = "jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1";

	private static final AtomicLong IDS = new AtomicLong(1000000000000L);

	private static boolean ready;

	public static synchronized Connection connect() throws SQLException {
		Connection connection = DriverManager.getConnection(URL);
		if (!ready) {
			ready = true;
			try (InputStream in = DB.class.getResourceAsStream("/schema.sql"); Statement st = connection.createStatement()) {
				for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
					if (!sql.isBlank()) {
						st.execute(sql);
					}
				}
			} catch (java.io.IOException e) {
				throw new SQLException(e);
			}
		}
		return connection;
	}

	/**
	 * The route argument is ignored in this stub, as it is in execute and executeBatch below, so
	 * all SQL runs on the one H2 database, whereas the platform runs it on the database that the
	 * route names.
	 */
	public static <T> T query(DBRoute route, String sql, kd.bos.dataentity.SqlParameter[] params, ResultSetHandler<T> handler) {
		try (Connection c = connect(); PreparedStatement ps = prepare(c, sql, params)) {
			return handler.handle(ps.executeQuery());
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQL, e.getMessage());
		}
	}

	public static boolean execute(DBRoute route, String sql, kd.bos.dataentity.SqlParameter[] params) {
		try (Connection c = connect(); PreparedStatement ps = prepare(c, sql, params)) {
			return ps.execute();
		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.sQL, e.getMessage());
		}
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
		try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (Object[] params : paramsList) {
				bind(ps, params);
				ps.addBatch();
			}
			return ps.executeBatch();
		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.sQL, e.getMessage());
		}
	}

	/** A statement with its values bound, each as H2 stores it. */
	public static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		bind(ps, params);
		return ps;
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		for (int i = 0; params != null && i < params.length; i++) {
			Object value = params[i] instanceof kd.bos.dataentity.SqlParameter ? ((kd.bos.dataentity.SqlParameter) params[i]).getValue() : params[i];
			ps.setObject(i + 1, toColumn(value));
		}
	}

	/** A Java value as H2 stores it. */
	public static Object toColumn(Object value) {
		if (value instanceof Date && !(value instanceof Timestamp)) {
			return new Timestamp(((Date) value).getTime());
		}
		return value instanceof Character ? value.toString() : value;
	}

	public static long genLongId(String table) {
		return IDS.incrementAndGet();
	}

	public static long genGlobalLongId() {
		return IDS.incrementAndGet();
	}

	public static long[] genLongIds(String name, int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = IDS.incrementAndGet();
		}
		return ids;
	}
}

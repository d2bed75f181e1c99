// Stand-in for the platform's database route: every route leads to the one H2 database of kd.bos.db.DB.
package kd.bos.db;

public class DBRoute {

	public static final DBRoute base = new DBRoute("base");

	public static final DBRoute basedata = new DBRoute("basedata");

	public static final DBRoute meta = new DBRoute("meta");

	public DBRoute(String routeKey) {
	}
}

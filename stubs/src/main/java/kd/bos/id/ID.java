// Stand-in for the platform's id generator: the database's one counter.
package kd.bos.id;

import kd.bos.db.DB;

public class ID {

	public static long genLongId() {
		return DB.genGlobalLongId();
	}
}

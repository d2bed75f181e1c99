// Stand-in for the platform's query option that keeps one row per entity.
package kd.bos.orm.query;

public class WithEntityEntryDistinctable {

	private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

	public static WithEntityEntryDistinctable get() {
		return INSTANCE;
	}
}

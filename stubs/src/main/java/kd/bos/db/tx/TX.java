// Stand-in for the platform's transactions: plain handles.
package kd.bos.db.tx;

public class TX {

	public static TXHandle requiresNew() {
		return new TXHandle();
	}
}

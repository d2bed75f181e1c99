// Stand-in for the platform's transaction handle: plain; every statement commits at once.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

	@Override
	public void close() {
	}
}

// Stand-in for the platform's thread pool.
package kd.bos.threads;

public interface ThreadPool {

	void execute(Runnable task);
}

// Stand-in for the platform's log: LogFactory hands it on to log4j.
package kd.bos.logging;

public interface Log {

	void info(String msg);

	void warn(String msg);

	void warn(Throwable e);

	void error(String msg);

	void error(String msg, Throwable e);

	void error(Throwable e);
}

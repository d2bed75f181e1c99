// Stand-in for the platform's log factory: each Log writes through log4j's logger of the class.
package kd.bos.logging;

import org.apache.log4j.Logger;

public class LogFactory {

	public static Log getLog(Class<?> type) {
		Logger logger = Logger.getLogger(type);
		return new Log() {
			public void info(String msg) {
				logger.info(msg);
			}

			public void warn(String msg) {
				logger.warn(msg);
			}

			public void warn(Throwable e) {
				logger.warn(e.getMessage(), e);
			}

			public void error(String msg) {
				logger.error(msg);
			}

			public void error(String msg, Throwable e) {
				logger.error(msg, e);
			}

			public void error(Throwable e) {
				logger.error(e.getMessage(), e);
			}
		};
	}
}

/*
 * Prints each log event to standard output as one line of time, level, logger name and message,
 * then prints any attached exception's stack trace to standard error. It needs no configuration
 * and has nothing to release on close.
 */
package daldetec.logging.appender;

import java.text.SimpleDateFormat;

import daldetec.logging.configuration.AppenderConfiguration;
import daldetec.logging.entity.LogEventInfo;

public class ConsoleAppender extends BaseLogAppender {

	@Override
	void initConfig(AppenderConfiguration configuration) {

	}

	@Override
	public void write(LogEventInfo logInfo) {
		if (logInfo == null)
			return;
		// A new formatter is built on each call, so none is shared between threads;
		// SimpleDateFormat is not thread-safe.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		System.out.println(String.format("%s %s %s - %s", formatter.format(logInfo.getTimeStamp()),
				logInfo.getLevel().name(), logInfo.getLogName(), logInfo.getMessage()));
		if (logInfo.getExceptionItem() != null) {
			logInfo.getExceptionItem().printStackTrace();
		}
	}

	@Override
	void close() {

	}

}

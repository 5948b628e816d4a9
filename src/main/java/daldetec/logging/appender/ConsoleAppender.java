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
		StringBuilder logStr = new StringBuilder();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		logStr.append(String.format("%s %s %s - %s", formatter.format(logInfo.getTimeStamp()),
				logInfo.getLevel().name(), logInfo.getLogName(), logInfo.getMessage()));
		System.out.println(logStr);
		if (logInfo.getExceptionItem() != null) {
			logInfo.getExceptionItem().printStackTrace();
		}
	}

	@Override
	void close() {

	}

}

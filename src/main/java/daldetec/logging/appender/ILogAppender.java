/*
 * Contract for appenders: set up from a configuration, accept log events, and report a name and a
 * level.
 */
package daldetec.logging.appender;

import daldetec.logging.configuration.AppenderConfiguration;
import daldetec.logging.entity.LogEventInfo;
import daldetec.logging.entity.LogException;
import daldetec.logging.entity.LogLevel;

public interface ILogAppender {
	
	void init(AppenderConfiguration configuration) throws LogException;
	
	void writeLog(LogEventInfo logInfo) throws LogException;
	
	String getName() ;
	
	LogLevel getLevel() ;

	 
}

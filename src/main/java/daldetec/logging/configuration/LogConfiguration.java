/*
 * JAXB binding for the logging element: the log_event_path attribute and the repeated appender
 * children.
 */
package daldetec.logging.configuration;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class LogConfiguration {

	private String logEventPath;
	private AppenderConfiguration[] appenderConfigurations;
	
	@XmlAttribute(name="log_event_path")
	public String getLogEventPath() {
		return logEventPath;
	}
	public void setLogEventPath(String logEventPath) {
		this.logEventPath = logEventPath;
	}
	
	@XmlElement(name="appender")
	public AppenderConfiguration[] getAppenderConfigurations() {
		if(appenderConfigurations == null)
			return null;
		return appenderConfigurations.clone();
	}
	/**
	 * Null is ignored, so the earlier array stays. The array is copied on set and get, but the
	 * configuration objects in it are shared.
	 */
	public void setAppenderConfigurations(
			AppenderConfiguration[] appenderConfigurations) {
		if(appenderConfigurations == null)
			return ;
		this.appenderConfigurations = appenderConfigurations.clone();
	}
	
	
}

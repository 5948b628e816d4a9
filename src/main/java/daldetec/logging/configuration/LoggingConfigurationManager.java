/*
 * Loads the logging section of the configuration, reached as configuration, then daldetec, then
 * logging, through the base manager's typed loader.
 */
package daldetec.logging.configuration;

import daldetec.configuration.BaseConfigurationManager;
import daldetec.configuration.ConfigurationException;

public class LoggingConfigurationManager extends BaseConfigurationManager {

	public static LogConfiguration loadLogConfiguration() throws ConfigurationException
	{
		try {
			LoggingRootConfiguration  configuration = (LoggingRootConfiguration)getConfiguration(LoggingRootConfiguration.class);
			// Returns null when the root configuration or its daldetec section is absent.
			if(configuration == null || configuration.getDaldetecSection() == null)
				return null;
			return configuration.getDaldetecSection().getLogConfiguration();
		} catch (ConfigurationException e) {
			throw e ;
		}
	}
}

/*
 * Reads app.config from the classpath root and unmarshals it with JAXB into the root configuration
 * class the caller passes in. A missing file yields null, and a file that cannot be unmarshalled
 * raises ConfigurationException with the file's URL in its message.
 */
package daldetec.configuration;

import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class BaseConfigurationManager {

	private static final String CONFIG_FILE_NAME = "app.config";

	/**
	 * 从 classpath 根目录读取 app.config 并反序列化为 clazz，无 app.config 时返回 null
	 */
	protected static Object getConfiguration(Class<? extends BasicRootConfiguration> clazz) throws ConfigurationException {
		// The lookup goes through this class's loader, so the first app.config found on the
		// classpath wins; callers must handle null as "no configuration" rather than as an error.
		URL configUrl = BaseConfigurationManager.class.getClassLoader().getResource(CONFIG_FILE_NAME);
		if (configUrl == null)
			return null;
		try {
			return JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(configUrl);
		} catch (JAXBException e) {
			throw new ConfigurationException("读取配置文件" + configUrl + "失败", e);
		}
	}
}

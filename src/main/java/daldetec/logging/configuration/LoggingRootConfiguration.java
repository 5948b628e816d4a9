/*
 * JAXB root for the configuration element, holding the daldetec section that carries logging and
 * other settings.
 */
package daldetec.logging.configuration;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import daldetec.configuration.BasicRootConfiguration;

@XmlRootElement(name="configuration")
public class LoggingRootConfiguration extends BasicRootConfiguration {

	private DaldetecSection daldetecSection ;
	 
	@XmlElement(name="daldetec")
	public DaldetecSection getDaldetecSection() {
		return daldetecSection;
	}

	public void setDaldetecSection(DaldetecSection daldetecSection) {
		this.daldetecSection = daldetecSection;
	}

	 
}

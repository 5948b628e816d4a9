/*
 * JAXB binding for the daldetec element: the logging child maps to LogConfiguration, and all other
 * children are kept as raw DOM elements.
 */
package daldetec.logging.configuration;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;

import org.w3c.dom.Element;

public class DaldetecSection {
	private LogConfiguration logConfiguration;
	private Element[]  others; 
	
	/**
	 * The array is copied on get and set. Setting null is ignored, so the earlier value stays.
	 */
	@XmlAnyElement
	public Element[] getOthers() {
		if(others == null)
			return null;
		return others.clone();
	}
	public void setOthers(Element[] others) {
		if(others == null)
			return ;
		this.others = others.clone();
	}
	
	@XmlElement(name="logging")  
	public LogConfiguration getLogConfiguration() {
		return logConfiguration;
	}
	
	public void setLogConfiguration(LogConfiguration logConfiguration) {
		this.logConfiguration = logConfiguration;
	}
	
}

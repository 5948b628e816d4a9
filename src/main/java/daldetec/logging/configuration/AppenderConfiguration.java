/*
 * JAXB-bound settings for one appender. The name, type and level attributes go to their own
 * fields, and any other attribute lands in the others map keyed by its QName. This is how
 * per-appender settings such as root, server or applicationid arrive without fields of their own.
 */
package daldetec.logging.configuration;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.namespace.QName;

public class AppenderConfiguration {

	private String name;
	private String type;
	private String level;
	/**
	 * Starts as an empty map rather than null, so code can put entries straight into getOthers(),
	 * as the test helper does when building configs by hand.
	 */
	private Map<QName, String> others = new HashMap<QName, String>();

	@XmlAttribute(name="name")
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute(name="type")
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	@XmlAttribute(name="level")
	public String getLevel() {
		return level;
	}
	public void setLevel(String level) {
		this.level = level;
	}

	@XmlAnyAttribute
	public Map<QName, String> getOthers() {
		return others;
	}
	public void setOthers(Map<QName, String> others) {
		this.others = others;
	}
}

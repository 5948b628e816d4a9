/*
 * Bean for one log event as packaged for the central service. Every field is already a string, so
 * dates, levels and tags are formatted before they are set here. The XmlElement names match the
 * keys the tests read from each item of the posted LogDatas array.
 */
package daldetec.logging.entity;

import javax.xml.bind.annotation.XmlElement;

/**
 * Item of LogPackageInfo, one log event.
 */
public class LogPackageItem {

    /**
     * The date arrives as ready-made text; this class applies no format of its own.
     */
    private String logDateStr;

    private String loggerName;

    private String logLevel;

    private String logMessage;

    /**
     * Tags are one flat string rather than a map; the tests look for entries such as user=alice
     * and TraceChain= inside it.
     */
    private String tags;

    @XmlElement(name = "LogDateStr")
    public String getLogDateStr() {
        return logDateStr;
    }

    public void setLogDateStr(String logDateStr) {
        this.logDateStr = logDateStr;
    }

    @XmlElement(name = "LoggerName")
    public String getLoggerName() {
        return loggerName;
    }

    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    @XmlElement(name = "LogLevel")
    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    @XmlElement(name = "LogMessage")
    public String getLogMessage() {
        return logMessage;
    }

    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }

    @XmlElement(name = "Tags")
    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }
}

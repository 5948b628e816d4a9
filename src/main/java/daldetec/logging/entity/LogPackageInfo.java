package daldetec.logging.entity;

import javax.xml.bind.annotation.XmlElement;

/**
 * XML Package info, include two part of body that is  event info and app info .
 */
public class LogPackageInfo {

    /**
     * application id
     */
    private int applicationID;

    /**
     * Host Name
     */
    private String hostName;

    /**
     * Host IP
     */
    private String hostIP;

    /**
     * Item Array of LogPackageItem type.
     */
    private LogPackageItem[] logDatas;

    /**
     * JAXB needs this no-arg constructor to create the object when unmarshalling.
     */
    public LogPackageInfo() {

    }

    /**
     * Get applicaton id.
     */
    @XmlElement(name = "ApplicationID")
    public int getApplicationID() {
        return applicationID;
    }

    public void setApplicationID(int applicationID) {
        this.applicationID = applicationID;
    }

    @XmlElement(name = "HostName")
    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    @XmlElement(name = "HostIP")
    public String getHostIP() {
        return hostIP;
    }

    public void setHostIP(String hostIP) {
        this.hostIP = hostIP;
    }

    @XmlElement(name = "LogDatas")
    public LogPackageItem[] getLogDatas() {
        // Returns a shallow copy, so callers can reorder or replace entries without changing the
        // stored array. The items themselves are still shared.
        if (logDatas == null) {
            return null;
        } else {
            return logDatas.clone();
        }
    }

    /**
     * A null argument is ignored and the previous array stays, so this setter cannot clear the
     * items. A non-null array is copied, so later changes to the caller's array do not reach this
     * object.
     */
    public void setLogDatas(LogPackageItem[] logDatas) {
        if (logDatas == null) {
            return;
        } else {
            this.logDatas = logDatas.clone();
        }
    }

}

/*
 * Mutable holder for one log event: logger name, level, message, timestamp, an optional throwable
 * and an optional map of string tags. Tags stay null until setTags or the first putTag.
 * getCopyOfTags hands out a fresh HashMap, so readers cannot change the stored map through it.
 */
package daldetec.logging.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 一条日志事件
 */
public class LogEventInfo {

    private String logName;
    private LogLevel level;
    private String message;
    private Date timeStamp;
    private Throwable exceptionItem;
    private Map<String, String> tags;

    public String getLogName() {
        return logName;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }

    public LogLevel getLevel() {
        return level;
    }

    public void setLevel(LogLevel level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Throwable getExceptionItem() {
        return exceptionItem;
    }

    public void setExceptionItem(Throwable exceptionItem) {
        this.exceptionItem = exceptionItem;
    }

    /**
     * 设置标签（MDC 副本，可为 null）
     */
    public void setTags(Map<String, String> tags) {
        // Keeps the caller's map itself, not a copy, so later changes to that map by the caller
        // show through here and in later copies.
        this.tags = tags;
    }

    public void putTag(String key, String value) {
        // Creates the map lazily, so an event that never gets a tag keeps null instead of an empty
        // map.
        if (tags == null)
            tags = new HashMap<String, String>();
        tags.put(key, value);
    }

    public Map<String, String> getCopyOfTags() {
        // Gives null, not an empty map, when no tags were ever set, so every caller must check for
        // null.
        if (tags == null)
            return null;
        return new HashMap<String, String>(tags);
    }
}

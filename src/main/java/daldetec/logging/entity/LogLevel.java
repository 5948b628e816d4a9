/*
 * Four severity levels, with lenient name parsing and the level name used by the central log
 * service.
 */
package daldetec.logging.entity;

/**
 * 日志级别，按严重程度递增
 */
public enum LogLevel {
    DEBUG, INFO, WARN, ERROR;

    /**
     * 忽略大小写匹配级别名，null、空或未知时为 DEBUG
     */
    public static LogLevel tryGet(String name) {
        // equalsIgnoreCase is false for null, so null, empty or unknown names such as FATAL all
        // fall through to DEBUG.
        for (LogLevel level : values()) {
            if (level.name().equalsIgnoreCase(name))
                return level;
        }
        return DEBUG;
    }

    /**
     * 提交到集中日志服务的级别名
     */
    public String toCentralizedString() {
        return name();
    }
}

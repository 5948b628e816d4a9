/*
 * Gives concrete appenders a shared lifecycle. init reads the name and minimum level, calls the
 * subclass's initConfig and registers a shutdown hook. writeLog filters events by level and tracks
 * in-flight writes in a counter shared by all appenders. At shutdown the hook waits for that
 * counter to reach zero, sets the closing flag that subclasses poll, and then calls the subclass's
 * close.
 */
package daldetec.logging.appender;

import java.util.Calendar;

import daldetec.logging.EventLogHelper;
import daldetec.logging.configuration.AppenderConfiguration;
import daldetec.logging.entity.LogEventInfo;
import daldetec.logging.entity.LogException;
import daldetec.logging.entity.LogLevel;
import daldetec.utilities.ShutDownBlockHook;
import daldetec.utilities.ShutDownHookLevel;

public abstract class BaseLogAppender implements ILogAppender {
    private String name;
    private LogLevel level;
    private boolean closing;
    /**
     * The lock is static, so one lock guards the closing flag of every instance.
     */
    private static Object CLOSING_LOCK = new Object();

    protected boolean isClosing() {
        synchronized (CLOSING_LOCK) {
            return closing;
        }
    }

    protected void setClosing(boolean closing) {
        synchronized (CLOSING_LOCK) {
            this.closing = closing;
        }
    }


    abstract void write(LogEventInfo logInfo) throws LogException;

    /**
     * 初始化配置
     *
     * @param configuration
     * @throws LogException
     */
    abstract void initConfig(AppenderConfiguration configuration) throws LogException;

    /**
     * 关闭时要做的处理
     *
     * @throws LogException
     */
    abstract void close() throws LogException;

    /**
     * The lock and counter are static and shared across all BaseLogAppender instances, so any
     * appender's shutdown hook waits for in-flight writes in every appender.
     */
    private static Object writingLock = new Object();
    private static int currWritingCnt = 0;

    @Override
    public void init(AppenderConfiguration configuration) throws LogException {
        if (configuration == null)
            throw new LogException("ConsoleAppender 获取配置项为NULL");

        name = configuration.getName();
        // A missing or blank name becomes "DEFAULT".
        if (name == null || "".equals(name.trim()))
            name = "DEFAULT";

        level = LogLevel.tryGet(configuration.getLevel());

        // Subclass configuration runs before the hook is registered, so an initConfig that throws
        // leaves no hook behind.
        initConfig(configuration);

        ShutDownBlockHook.registerHook(new ShutDownBlockHook.ShutDownRunning() {
            @Override
            public void run() {
                Calendar hookStartTime = Calendar.getInstance();
                synchronized (writingLock) {
                    // Waits in one-second steps, woken early by notifyAll in downWaitThreadCnt.
                    // After more than 10 minutes (600000 ms) or an interrupt it stops waiting and
                    // closes anyway, even if writes are still running.
                    while (currWritingCnt > 0) {
                        try {
                            writingLock.wait(1000);
                            long interval = Calendar.getInstance().getTimeInMillis() - hookStartTime.getTimeInMillis();
                            //若超过10分钟
                            if (interval > 10 * 60 * 1000) {
                                EventLogHelper.writeLog("清理线程：等待超时，清理线程强制关闭");
                                break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                try {
                    // Setting closing before close() lets subclass loops that poll isClosing stop
                    // taking new work.
                    setClosing(true);
                    EventLogHelper.writeLog("清理线程：开始调用清理");
                    BaseLogAppender.this.close();
                    EventLogHelper.writeLog("清理线程：清理完毕");
                } catch (LogException e) {
                    EventLogHelper.writeLog("清理线程Close时异常", e);
                }
            }
        }, ShutDownHookLevel.LoggingHookLevel);
    }

    @Override
    public void writeLog(LogEventInfo logInfo) throws LogException {
        // Passes only events whose level ordinal is at or above the appender's level. The counter
        // is decremented in finally, so a throwing write cannot leave the shutdown hook waiting.
        if (logInfo.getLevel().ordinal() >= getLevel().ordinal()) {
            upWaitThreadCnt();
            try {
                write(logInfo);
            } finally {
                downWaitThreadCnt();
            }
        }
    }


    /**
     * 等待线程计算器加一
     */
    protected void upWaitThreadCnt() {
        synchronized (writingLock) {
            currWritingCnt++;
        }
    }

    /**
     * 等待线程计数器减一
     */
    protected void downWaitThreadCnt() {
        synchronized (writingLock) {
            currWritingCnt--;
            // notifyAll wakes the waiting shutdown hook so it rechecks the counter without sitting
            // out its one-second timeout.
            writingLock.notifyAll();
        }
    }


    @Override
    public String getName() {
        return name;
    }

    @Override
    public LogLevel getLevel() {
        return level;
    }
}

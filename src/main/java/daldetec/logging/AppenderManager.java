/*
 * Fans each log call out to every configured appender on a shared pool of ten daemon threads. A
 * static initializer loads the log configuration once, creates each listed appender class by
 * reflection and initializes it. The public writeLog overloads report ERROR events to CAT and
 * package the call into a LogEventInfo carrying the caller's MDC tags and trace tag. They then
 * hand it to the private writeLog, which submits one task per appender. Appender failures go to
 * EventLogHelper instead of being thrown to the caller.
 */
package daldetec.logging;

import com.dianping.cat.Cat;
import com.dianping.cat.message.spi.MessageTree;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.MDC;

import daldetec.logging.appender.ILogAppender;
import daldetec.logging.configuration.AppenderConfiguration;
import daldetec.logging.configuration.LogConfiguration;
import daldetec.logging.configuration.LoggingConfigurationManager;
import daldetec.logging.entity.LogEventInfo;
import daldetec.logging.entity.LogException;
import daldetec.logging.entity.LogLevel;

public class AppenderManager {
    private static ArrayList<ILogAppender> appenders;
    private static final int ThreadPoolCnt = 10;
    private static ExecutorService fixedThreadPool;

    static {
        appenders = new ArrayList<ILogAppender>();
        // Daemon threads mean the pool alone does not keep the JVM running.
        fixedThreadPool = Executors.newFixedThreadPool(ThreadPoolCnt, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setDaemon(true);
                return t;
            }
        });

        try {
            LogConfiguration logConfiguration = LoggingConfigurationManager.loadLogConfiguration();
            if (logConfiguration != null) {
                AppenderConfiguration[] appenderConfs = logConfiguration.getAppenderConfigurations();
                if (appenderConfs != null && appenderConfs.length > 0) {
                    for (AppenderConfiguration appenderConf : appenderConfs) {
                        try {
                            // Each entry names a class. A class that cannot be loaded or created,
                            // or that throws from init, is logged and left out. A class that does
                            // not implement ILogAppender is skipped without a message. In every
                            // case the remaining entries still load.
                            Class<?> appenderClazz = Class.forName(appenderConf.getType());
                            if (ILogAppender.class.isAssignableFrom(appenderClazz)) {
                                @SuppressWarnings("deprecation")
                                ILogAppender appender = ILogAppender.class.cast(appenderClazz.newInstance());
                                appender.init(appenderConf);
                                appenders.add(appender);
                            }
                        } catch (Exception e) {
                            EventLogHelper.writeLog("初始化Appender异常", e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            EventLogHelper.writeLog("初始化Appender异常", e);
        }
    }

    private static void writeLog(final LogEventInfo logInfo) {
        if (appenders == null) {
            EventLogHelper.writeLog("日志初始化失败，Appender列表未获取");
            return;
        }
        if (fixedThreadPool == null) {
            EventLogHelper.writeLog("日志初始化失败，Appender激发线程池未创建");
            return;
        }

        // Each appender gets its own task, so a slow appender does not delay the others. With ten
        // threads, tasks for different events can run in an order other than the order they were
        // submitted.
        for (final ILogAppender appender : appenders) {
            fixedThreadPool.execute(new Runnable() {
                public void run() {
                    try {
                        appender.writeLog(logInfo);
                    } catch (LogException e) {
                        EventLogHelper.writeLog("(AppenderManager)writeLog日志处理时发生异常", e);
                    }
                }
            });
        }
    }

    public static void writeLog(String name, LogLevel level, String msg, Throwable throwable) {
        // ERROR events also go to CAT. A null throwable is replaced with one carrying the message,
        // and the stored event gets that same throwable.
        if (level.equals(LogLevel.ERROR)) {
            if (throwable == null)
                throwable = new Throwable(msg);
            Cat.logError(msg, throwable);
        }

        LogEventInfo logEventInfo = new LogEventInfo();
        logEventInfo.setExceptionItem(throwable);
        logEventInfo.setLevel(level);
        logEventInfo.setLogName(name);
        logEventInfo.setMessage(msg);
        logEventInfo.setTimeStamp(new Date());
        // MDC and the CAT message tree are thread-local, so they must be read here on the caller's
        // thread before the event moves to a pool thread.
        logEventInfo.setTags(MDC.getCopyOfContextMap());


        MessageTree msgTree = Cat.getManager().getThreadLocalMessageTree();
        if (msgTree != null) {
            String msgId = msgTree.getMessageId();
            // Falls back to CAT's current message id when the tree has none yet. The id is
            // formatted into the TraceChain tag.
            if (msgId == null)
                msgId = Cat.getCurrentMessageId();
            logEventInfo.putTag("TraceChain", String.format("http://cat.monitor.example/cat/r/m/%s", msgId));
        }


        writeLog(logEventInfo);
    }

    public static void writeLog(String name, LogLevel level, String msg) {
        writeLog(name, level, msg, null);
    }
}

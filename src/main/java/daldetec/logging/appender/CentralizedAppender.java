/*
 * Buffers log events and posts them in batches as JSON to a central logging service over HTTP.
 * write turns each event into a LogPackageItem and offers it to a bounded main queue. A daemon
 * thread started by initConfig moves items into a cache queue and flushes the cache once it holds
 * 50 items or 5 seconds have passed since the last flush. Each flush is split into packages of at
 * most 300 items. At shutdown, close posts whatever is left in the cache and then in the main
 * queue. initConfig must run before write, because the queues are created there.
 */
package daldetec.logging.appender;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.ws.rs.client.Entity;
import javax.xml.namespace.QName;

import daldetec.http.PPDHttpClient;
import daldetec.logging.EventLogHelper;
import daldetec.logging.configuration.AppenderConfiguration;
import daldetec.logging.entity.LogEventInfo;
import daldetec.logging.entity.LogException;
import daldetec.logging.entity.LogPackageInfo;
import daldetec.logging.entity.LogPackageItem;
import daldetec.utilities.HostHelper;

public class CentralizedAppender extends BaseLogAppender {

    private static final String QUEUE_LENGTH_CONF_NODENAME = "queueLength";
    private static final String APPLICATIONID_CONF_NODENAME = "applicationid";
    private static final String SERVER_CONF_NODENAME = "server";
    private static final String SERVER_METHOD_ADDR = "Logging/LoggingService/OnLogReceived";

    /**
     * 缓存超时刷新时间，单位秒
     */
    private static final int CACHE_FLUSH_SECONDS = 5;
    /**
     * 缓存容量刷新阀值
     */
    private static final int CACHE_SIZE = 50;
    /**
     * 每次打包日志最大大小(条数)
     */
    private static final int PKG_MAX_SIZE = 300;


    /**
     * Stays -1 until a numeric applicationid setting is read; initConfig rejects the configuration
     * while it is still -1.
     */
    private int applicationID;
    private String server;
    /**
     * 队列容量
     */
    private int queueSize = 2000;
    /**
     * 日志主队列
     * 线程安全的LinkedBlockingQueue
     */
    private LinkedBlockingQueue<LogPackageItem> logQueue;
    /**
     * 缓存队列
     * 线程安全的ArrayBlockingQueue
     */
    private ArrayBlockingQueue<LogPackageItem> logWriteCacheQueue;
    /**
     * 上次日志提交的时间戳
     */
    private Calendar lastUpdateTime = Calendar.getInstance();

    public CentralizedAppender() {
        applicationID = -1;
    }

    @Override
    void write(LogEventInfo logInfo) throws LogException {
        if (logQueue == null)
            throw new LogException("Centralized日志初始化失败");
        try {
            LogPackageItem logItem = new LogPackageItem();
            // Dates are rendered in UTC regardless of the host's zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            logItem.setLogDateStr(dateFormat.format(logInfo.getTimeStamp()));
            logItem.setLoggerName(logInfo.getLogName());
            logItem.setLogLevel(logInfo.getLevel().toCentralizedString());
            if (logInfo.getExceptionItem() != null) {
                try (StringWriter stringWriter = new StringWriter()) {
                    try (PrintWriter writer = new PrintWriter(stringWriter)) {
                        logInfo.getExceptionItem().printStackTrace(writer);
                        // With an exception, the message becomes the text, two spaces, then the
                        // full stack trace.
                        logItem.setLogMessage(String.format("%s  %s", logInfo.getMessage(), stringWriter.toString()));
                    }
                }
            } else {
                logItem.setLogMessage(logInfo.getMessage());
            }

            Map<String, String> tags = logInfo.getCopyOfTags();
            if (tags != null && tags.size() > 0) {
                StringBuilder stringBuilder = new StringBuilder();

                // Tags are joined as key=value pairs separated by commas and the trailing comma is
                // cut, so {a=1, b=2} gives "a=1,b=2" in map order. A null or empty tag map yields
                // an empty string, so the field is never null.
                for (Map.Entry<String, String> entry : tags.entrySet()) {
                    stringBuilder.append(String.format("%s=%s,", entry.getKey(), entry.getValue()));
                }
                if (stringBuilder.length() > 0)
                    stringBuilder.replace(stringBuilder.length() - 1, stringBuilder.length(), "");
                logItem.setTags(stringBuilder.toString());
            }
            if (logItem.getTags() == null) {
                logItem.setTags("");
            }

            // offer never blocks: when the main queue already holds queueSize items, the event is
            // dropped and only a diagnostic line records it.
            if (!logQueue.offer(logItem)) {
                EventLogHelper.writeLog("丢弃日志:" + logItem.getLogMessage());
            }
        } catch (IOException e) {
            throw new LogException("Centralized日志write报错", e);
        }
    }

    @Override
    void initConfig(AppenderConfiguration configuration) throws LogException {
        if (configuration == null || configuration.getOthers() == null)
            throw new LogException("Centralized日志initConfig失败:" + "configuration为空，或configuration.getOthers()为空");

        Iterator<Map.Entry<QName, String>> iterator = configuration.getOthers().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<QName, String> entry = iterator.next();
            if (entry == null)
                continue;

            // Keys are compared through QName.toString(), which puts any namespace in braces
            // before the name, so only unqualified names match these settings.
            if (entry.getKey().toString().equals(APPLICATIONID_CONF_NODENAME)) {
                String appIdStr = entry.getValue();
                if (appIdStr == null)
                    continue;
                Pattern pattern = Pattern.compile("[0-9]*");
                if (!pattern.matcher(appIdStr).matches())
                    continue;
                applicationID = Integer.parseInt(appIdStr);
            }
            if (entry.getKey().toString().equals(SERVER_CONF_NODENAME))
                server = entry.getValue();

            if (entry.getKey().toString().equals(QUEUE_LENGTH_CONF_NODENAME))
                queueSize = Integer.valueOf(entry.getValue());
        }
        if (applicationID == -1 || server == null || "".equals(server.trim()))
            throw new LogException("Centralized日志initConfig失败:applicationID或server不合法");

        // The service method path is appended to the server base, with a slash inserted only when
        // the base does not already end with one.
        if (server.endsWith("/")) {
            server = String.format("%s%s", server, SERVER_METHOD_ADDR);
        } else {
            server = String.format("%s/%s", server, SERVER_METHOD_ADDR);
        }

        logQueue = new LinkedBlockingQueue<LogPackageItem>(queueSize);
        logWriteCacheQueue = new ArrayBlockingQueue<LogPackageItem>(queueSize);
        // The daemon worker runs logOperation until the closing flag is set.
        Thread logOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    logOperation();
                } catch (LogException e) {
                    EventLogHelper.writeLog("Centralized日志,日志处理线程发生异常", e);
                }
            }
        });

        logOperationThread.setDaemon(true);
        logOperationThread.start();
    }

    @Override
    void close() throws LogException {
        // Cache items are posted before main-queue items. An exception from the first flush
        // propagates, and the main queue is then not drained.
        ArrayList<LogPackageItem> logWriteCacheQueue_clone = new ArrayList<LogPackageItem>();
        logWriteCacheQueue.drainTo(logWriteCacheQueue_clone);
        flushCache(logWriteCacheQueue_clone, true);

        logWriteCacheQueue_clone.clear();
        logQueue.drainTo(logWriteCacheQueue_clone);
        flushCache(logWriteCacheQueue_clone, true);
    }

    private void logOperation() throws LogException {
        while (!isClosing()) {
            try {
                // Keeps collecting while the cache holds fewer than 50 items and fewer than 5
                // whole seconds have passed. Because of the integer division, 4999 ms counts as 4
                // and keeps collecting, while 5000 ms triggers a flush.
                if (logWriteCacheQueue.size() < CACHE_SIZE
                        && (Calendar.getInstance().getTimeInMillis() - lastUpdateTime.getTimeInMillis()) / 1000 < CACHE_FLUSH_SECONDS) {
                    LogPackageItem packageItem = null;
                    // With items already cached, poll waits at most 5 seconds so a partial cache
                    // is still flushed on time. With an empty cache, take blocks until an event
                    // arrives; after a long idle wait the elapsed time already exceeds 5 seconds,
                    // so the next pass flushes that single item at once.
                    if (logWriteCacheQueue.size() > 0) {
                        //有缓存，poll方式获取（等待5秒超时，防缓存长期处于提交状态）
                        packageItem = logQueue.poll(CACHE_FLUSH_SECONDS, TimeUnit.SECONDS);
                    } else {
                        //否则，take阻塞方式获取
                        EventLogHelper.writeLog("日志进入阻塞状态，直到被唤醒");
                        packageItem = logQueue.take();
                    }
                    if (packageItem != null)
                        logWriteCacheQueue.offer(packageItem);

                } else {
                    // The flush counts as an in-flight write, so the shutdown hook waits for a
                    // running post to finish before close runs.
                    upWaitThreadCnt();
                    try {
                        // The timestamp is reset before posting. A failing post still restarts the
                        // 5-second window, and its already drained items are not put back.
                        lastUpdateTime = Calendar.getInstance();
                        ArrayList<LogPackageItem> logWriteCacheQueue_clone = new ArrayList<LogPackageItem>();
                        logWriteCacheQueue.drainTo(logWriteCacheQueue_clone);
                        flushCache(logWriteCacheQueue_clone, false);
                    } finally {
                        downWaitThreadCnt();
                    }
                }
            } catch (Exception ex) {
                // Any error, including a failed post or an interrupted wait, is logged and the
                // loop goes on until closing is set.
                EventLogHelper.writeLog("Centralized日志处理logOperation出错", ex);
            }
        }
    }

    private void flushCache(ArrayList<LogPackageItem> logWriteCacheQueue_clone, boolean isBlock) throws LogException {
        //如果超过300，需要分批
        if (logWriteCacheQueue_clone.size() > PKG_MAX_SIZE) {
            // The package count is rounded up: 650 items give ceil(650/300)=3 packages covering
            // indexes 0–300, 300–600 and 600–650, each a sublist view of the same list.
            int p_cnt = (int) Math.ceil(logWriteCacheQueue_clone.size() * 1.0f / PKG_MAX_SIZE);
            for (int p_index = 0; p_index < p_cnt; p_index++) {
                int index_from = p_index * PKG_MAX_SIZE;
                int index_to = (p_index + 1) * PKG_MAX_SIZE;
                if (index_to > logWriteCacheQueue_clone.size())
                    index_to = logWriteCacheQueue_clone.size();

                List<LogPackageItem> targetList = logWriteCacheQueue_clone.subList(index_from, index_to);

                flushCacheOpt(targetList, isBlock);
            }
        } else {
            flushCacheOpt(logWriteCacheQueue_clone, isBlock);
        }
    }

    private void flushCacheOpt(List<LogPackageItem> logWriteCacheQueue_clone, boolean isBlock) throws LogException {
        // Empty batches are not posted, which happens when close finds nothing buffered.
        if (logWriteCacheQueue_clone.size() == 0)
            return;

        final LogPackageInfo logInfo = new LogPackageInfo();
        logInfo.setApplicationID(applicationID);
        logInfo.setHostIP(HostHelper.getLocalHostIP());
        logInfo.setHostName(HostHelper.getLocalHostName());
        logInfo.setLogDatas(logWriteCacheQueue_clone.toArray(new LogPackageItem[0]));
        EventLogHelper.writeLog(String.format("请求地址：%s，提交日志包大小:%s", server, logInfo.getLogDatas().length));

        try {
            // Posts synchronously and only logs the response text. Any exception becomes a
            // LogException, and this batch is not sent again.
            String result = PPDHttpClient.getInstance().post(server, Entity.json(logInfo), String.class);
            EventLogHelper.writeLog("Sync Re:" + result);
        } catch (Exception ex) {
            throw new LogException("Centralized日志处理flushCache", ex);
        }
    }

    private interface OperationResultCallback {
        void call(boolean isSucess);
    }
}

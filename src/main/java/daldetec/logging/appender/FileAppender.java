/*
 * Buffers log events in a bounded queue and writes them in batches, from a daemon background
 * thread, to hourly log files under a configured directory. initConfig reads the "root" directory
 * and starts the thread. write enqueues events and blocks callers while 1000 are waiting.
 * logOperation moves events into an in-memory batch and flushes it once it holds 100 events or 10
 * seconds have passed since the last flush. createLogFile names files by hour plus an index,
 * moving to the next index once the current file passes 2 MB. close writes the batch and whatever
 * is still queued.
 */
package daldetec.logging.appender;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;

import daldetec.logging.EventLogHelper;
import daldetec.logging.configuration.AppenderConfiguration;
import daldetec.logging.entity.LogEventInfo;
import daldetec.logging.entity.LogException;

public class FileAppender extends BaseLogAppender {

	/**
	 * Key of the configuration entry whose value is the log directory.
	 */
	private static final String LOGFILE_CONF_NODENAME = "root";
	/**
	 * 队列数
	 */
	private static final int QUEUE_SIZE = 1000;
	/**
	 * 真正写入文件时间间隔
	 */
	private static final int CACHE_FLUSH_SECONDS = 10;
	/**
	 * 真正写入文件条数
	 */
	private static final int CACHE_SIZE = 100;

	/**
	 * Capacity is QUEUE_SIZE, so put in write blocks once 1000 events are waiting.
	 */
	private LinkedBlockingQueue<LogEventInfo> logQueue = new LinkedBlockingQueue<LogEventInfo>(QUEUE_SIZE);

	/**
	 * The pending batch, filled and cleared by the background thread and also read by close.
	 */
	private ArrayList<LogEventInfo> logWriteCacheQueue = new ArrayList<LogEventInfo>();
	
	/**
	 * Time of the last flush; it starts at construction and drives the 10-second flush rule.
	 */
	private Calendar lastUpdateTime = Calendar.getInstance();

	private String logFilePath;

	
	/**
	 * The index and hour of the current file are read and updated only inside createLogFile under
	 * the lock.
	 */
	private int lastLogFileIndex = 0;
	
	
	private String lastLogFileHour ;
	
	/**
	 * The lock is static, so all FileAppender instances share it even though the state it guards
	 * is per instance.
	 */
	private static Object logFileCheckLocker = new Object();
	
	@Override
	void initConfig(AppenderConfiguration configuration) throws LogException {

		if (configuration == null || configuration.getOthers() == null)
			return;

		for (Map.Entry<QName, String> entry : configuration.getOthers().entrySet()) {
			// QName.toString returns only the local name when there is no namespace, so a
			// namespaced "root" element does not match. If several entries match, the last one
			// wins.
			if (entry != null && entry.getKey().toString().equals(LOGFILE_CONF_NODENAME)) {
				logFilePath = entry.getValue();
			}
		}

		// A missing or blank directory fails before the background thread is started.
		if (logFilePath == null || "".equals(logFilePath.trim()))
			throw new LogException("文件日志initConfig失败:root为空");

		Thread logOperationThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					logOperation();
				} catch (LogException e) {
					EventLogHelper.writeLog("文件日志处理线程异常", e);
				}

			}
		});
		// As a daemon, the thread does not keep the JVM alive; events still buffered at exit are
		// written only if close runs.
		logOperationThread.setDaemon(true);

		logOperationThread.start();
		EventLogHelper.writeLog(FileAppender.class.getName() + "初始化完成，日志文件路径" + logFilePath);
	}

	@Override
	void close() throws LogException {
		// The current batch is written first, then the same list is cleared and refilled with
		// every event still in the queue.
		ArrayList<LogEventInfo> logWriteCacheQueue_clone = (ArrayList<LogEventInfo>) logWriteCacheQueue.clone();
		flushFileCache(logWriteCacheQueue_clone);
		logWriteCacheQueue_clone.clear();
		logQueue.drainTo(logWriteCacheQueue_clone);
		flushFileCache(logWriteCacheQueue_clone);
	}

	@Override
	void write(LogEventInfo logInfo) throws LogException {
		if (logQueue == null)
			throw new LogException("Centralized日志初始化失败");
		try {
			// Interruption while waiting for space is reported as a LogException.
			logQueue.put(logInfo);
		} catch (InterruptedException e) {
			throw new LogException("文件日志write报错", e);
		}

	}

	private void logOperation() throws LogException {
		try {
			while (!isClosing()) {
				// Example: if 5 events are batched and the last flush was 3 s ago, the loop keeps
				// collecting; at 10 s or 100 events it flushes. After a long idle spell, the first
				// new event is flushed at once, because the time check already fails.
				if (logWriteCacheQueue.size() < CACHE_SIZE
						&& (Calendar.getInstance().getTimeInMillis() - lastUpdateTime.getTimeInMillis()) / 1000 < CACHE_FLUSH_SECONDS) {
					LogEventInfo logInfo = null;
					// With a non-empty batch, poll waits at most 10 s so the deadline is
					// rechecked. With an empty batch there is nothing due, so take blocks until an
					// event arrives.
					if (logWriteCacheQueue.size() > 0) {
						logInfo = logQueue.poll(CACHE_FLUSH_SECONDS, TimeUnit.SECONDS);
					} else {
						EventLogHelper.writeLog("日志进入阻塞状态，直到被唤醒");
						logInfo = logQueue.take();
					}
					if (logInfo != null)
						logWriteCacheQueue.add(logInfo);
				} else {
					// The counter calls are paired through finally, so the count is lowered even
					// when the write fails.
					upWaitThreadCnt();
					try {
						// The batch is copied and cleared before writing, so a failed write is
						// only logged and its events are not retried.
						ArrayList<LogEventInfo> logWriteCacheQueue_clone = (ArrayList<LogEventInfo>) logWriteCacheQueue.clone();
						logWriteCacheQueue.clear();
						lastUpdateTime = Calendar.getInstance();
						flushFileCache(logWriteCacheQueue_clone);
					} catch (LogException e) {
						EventLogHelper.writeLog("文件日志写入失败", e);
					} finally {
						downWaitThreadCnt();
					}
				}
			}
		} catch (Exception ex)

		{
			// Any exception ends the loop. run logs it, and the thread stops taking events from
			// the queue.
			throw new LogException("文件日志处理logOperation出错", ex);
		}

	}

	private void flushFileCache(ArrayList<LogEventInfo> logWriteCacheQueue_clone) throws LogException {
		// An empty batch returns without picking a file or touching the rollover state.
		if (logWriteCacheQueue_clone.size() == 0)
			return;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// One file is chosen per batch, so a whole batch goes to that file even if it pushes the
		// file past 2 MB.
		File logFile = createLogFile().toFile();
 
		EventLogHelper.writeLog(String.format("准备写入文件:%s,写入条数：%s",logFile.getAbsolutePath(),logWriteCacheQueue_clone.size()));
		// The file is opened in append mode and written as UTF-8.
		try (OutputStreamWriter outputWriter = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8") ;
			 BufferedWriter bufferedWriter = new BufferedWriter(outputWriter) ;
			 PrintWriter printWriter = new PrintWriter(bufferedWriter))
				{
			for (LogEventInfo logInfo : logWriteCacheQueue_clone) {
				printWriter.println(String.format("%s %s %s - %s", formatter.format(logInfo.getTimeStamp()),
						logInfo.getLevel().name(), logInfo.getLogName(), logInfo.getMessage()));
				if (logInfo.getExceptionItem() != null) {
					logInfo.getExceptionItem().printStackTrace(printWriter);
				}
				// Each event is flushed as it is written, so the events before a failure stay in
				// the file.
				printWriter.flush();
			}
		} catch (IOException e) {
			throw new LogException("文件日志处理flushCache", e);
		}
	}
	
	
	/**
	 * Example: the first call in an hour returns <hour>_0.log. Later calls in that hour reuse
	 * index 0 until that file exceeds 2,097,152 bytes, then return <hour>_1.log, and so on.
	 */
	private Path createLogFile()
	{
		synchronized (logFileCheckLocker) {
			
			SimpleDateFormat format=new SimpleDateFormat("yyyy_MM_dd_HH");
			String  currentHour = format.format(new Date());
			if(!currentHour.equals(lastLogFileHour))
			{
				//新的小时
				lastLogFileHour = currentHour;
				lastLogFileIndex = 0 ;
				return Paths.get(logFilePath, currentHour+"_"+lastLogFileIndex+".log");
			}
			else
			{
				Path lastFilePath = Paths.get(logFilePath, lastLogFileHour+"_"+lastLogFileIndex+".log") ;
				File lastFile = lastFilePath.toFile() ;
				// A file that does not exist yet counts as having room.
				if(!lastFile.exists() || lastFile.length() <= 1024*1024*2)
				{
					return Paths.get(logFilePath, currentHour+"_"+lastLogFileIndex+".log");
				}
				else{
					//需要切割文件
					lastLogFileIndex += 1 ;
					return Paths.get(logFilePath, currentHour+"_"+lastLogFileIndex+".log");
				}
			}
		}
	}

}

/*
 * Writes the logging system's own diagnostic messages, either to standard output or to hourly
 * files in a folder. A static initializer picks the target once from the log configuration's event
 * path. Each message is prefixed with "[LOG EVENT]". When no path is configured, or loading the
 * configuration fails, every call returns without output.
 */
package daldetec.logging;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import daldetec.configuration.ConfigurationException;
import daldetec.logging.configuration.LogConfiguration;
import daldetec.logging.configuration.LoggingConfigurationManager;

public class EventLogHelper {
    private static String LOG_FILE_PATH;
    private static boolean IS_WRITE;
    private static boolean IS_WRITE_FILE;

    static {
        try {
            LogConfiguration logConfiguration = LoggingConfigurationManager.loadLogConfiguration();
            if (logConfiguration != null) {
                String logEventPath = logConfiguration.getLogEventPath();
                // A missing or empty path turns diagnostics off. "console" in any case or spacing
                // selects standard output. Any other value is taken as the folder, lowercased and
                // trimmed.
                if (logEventPath == null || "".equals(logEventPath)) {
                    IS_WRITE = false;
                } else {
                    IS_WRITE = true;
                    if ("console".equals(logEventPath.toLowerCase().trim())) {
                        IS_WRITE_FILE = false;
                    } else {
                        IS_WRITE_FILE = true;
                        LOG_FILE_PATH = logEventPath.toLowerCase().trim();
                    }
                }
            }

        } catch (ConfigurationException e) {
            // On a ConfigurationException IS_WRITE keeps its default of false, so diagnostics stay
            // off.
            System.out.println("EventLogHelper日志初始化异常");
            e.printStackTrace();
        }
    }

    public static void writeLog(String message) {
        writeLog(message, null);
    }

    public static void writeLog(String message, Throwable throwable) {
        if (!IS_WRITE)
            return;

        String logmsg = String.format("[LOG EVENT] %s", message);
        if (!IS_WRITE_FILE) {
            System.out.println(logmsg);
            // printStackTrace() with no argument prints to standard error, so the trace and the
            // message can end up on different streams.
            if (throwable != null)
                throwable.printStackTrace();
            return;
        }


        if (LOG_FILE_PATH == null || "".equals(LOG_FILE_PATH.trim()))
            return;

        File logFolder = new File(LOG_FILE_PATH);
        // The folder is never created here; if it does not exist the message is dropped.
        if (!logFolder.exists())
            return;

        // A new formatter is made per call because SimpleDateFormat is not thread-safe. There is
        // one file per hour, so an event at 14:30 goes to a file whose name ends in _14.log.
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH");

        Path filePath = Paths.get(LOG_FILE_PATH, String.format("%s.log", format.format(new Date())));
        writeToFile(filePath.toFile(), logmsg, throwable);
    }

    private static void writeToFile(File logFile, String msg, Throwable throwable) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // The file is opened in append mode as UTF-8 on every call. Each entry reads "time
        // [thread] - message", followed by the stack trace if one is given. Any IOException drops
        // the message silently.
        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8")) {
            try (BufferedWriter bufferedWriter = new BufferedWriter(out)) {
                try (PrintWriter pw = new PrintWriter(bufferedWriter)) {
                    pw.println(String.format("%s [%s] - %s", formatter.format(new Date()), Thread.currentThread().getName(), msg));
                    if (throwable != null) {
                        throwable.printStackTrace(pw);
                    }
                    pw.flush();
                }
            }
        } catch (IOException e) {
            return;
        }
    }

}

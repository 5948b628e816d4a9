/*
 * Integration tests for the logging pipeline. A local HttpServer stands in for the central log
 * service and records every posted body in POSTED, while file and event output is checked by
 * reading folders under target. Tests drive AppenderManager with the app.config found on the test
 * classpath, and also build FileAppender and CentralizedAppender directly through init with
 * hand-made attributes. Output may appear only some time after a write, so every check polls
 * through await. One test starts a child JVM that runs this class's main, to see whether an event
 * still pending at exit gets written.
 */
package daldetec.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.MDC;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import daldetec.logging.appender.CentralizedAppender;
import daldetec.logging.appender.FileAppender;
import daldetec.logging.appender.ILogAppender;
import daldetec.logging.configuration.AppenderConfiguration;
import daldetec.logging.configuration.LoggingConfigurationManager;
import daldetec.logging.entity.LogEventInfo;
import daldetec.logging.entity.LogException;
import daldetec.logging.entity.LogLevel;

public class AppenderManagerTest {

    private static final File FILE_LOG = new File("target/file-log");
    private static final File EVENT_LOG = new File("target/event-log");
    private static final File EXIT_LOG = new File("target/exit-log");
    /**
     * Copy-on-write because the server's handler thread adds bodies while test threads iterate
     * over them.
     */
    private static final List<String> POSTED = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void startLogService() throws IOException {
        FILE_LOG.mkdirs();
        EVENT_LOG.mkdirs();
        // The central appender from app.config is expected to post to this address, since
        // centralPostsPackageWithTags finds its package in POSTED; backlog 0 leaves the queue
        // length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18931), 0);
        // Only this path is served; each body is stored as UTF-8 text before the reply is sent.
        server.createContext("/Logging/LoggingService/OnLogReceived", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                POSTED.add(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
            // Status 200 with length -1 means the reply has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    /** 子进程：写一条日志后停留超过集中日志的刷新周期（服务不在线），然后返回 */
    public static void main(String[] args) throws InterruptedException {
        // args[0] is the marker that the parent test later looks for under target/exit-log. Run as
        // a plain main, this JVM never calls startLogService, so no stub server listens here.
        AppenderManager.writeLog("exit", LogLevel.INFO, args[0]);
        Thread.sleep(7000);
    }

    /**
     * A fresh UUID for each message keeps tests from matching one another's output in shared
     * folders and in POSTED.
     */
    private static String marker() {
        return UUID.randomUUID().toString();
    }

    private static <T> T await(Supplier<T> found) throws InterruptedException {
        // 300 tries at 100 ms each give a limit of about 30 seconds; the first non-null result is
        // returned at once.
        for (int i = 0; i < 300; i++) {
            T result = found.get();
            if (result != null)
                return result;
            Thread.sleep(100);
        }
        // fail throws, so the return below exists only to satisfy the method's return type.
        fail("timed out");
        return null;
    }

    private static int count(String text, String msg) {
        // With limit -1, trailing empty pieces are kept, so n matches give n+1 pieces:
        // "xaxa".split("a", -1) is [x, x, ""], 3 pieces, count 2. msg is used as a regex; a UUID's
        // letters, digits and hyphens match literally.
        return text.split(msg, -1).length - 1;
    }

    private static <T extends ILogAppender> T init(T appender, String... keyValues) throws LogException {
        AppenderConfiguration conf = new AppenderConfiguration();
        // keyValues alternate attribute name and value, and each pair goes into others as if it
        // had been an extra XML attribute; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2)
            conf.getOthers().put(new QName(keyValues[i]), keyValues[i + 1]);
        appender.init(conf);
        return appender;
    }

    /** 一次写满文件日志的一个批次（100条） */
    private static void writeBatch(ILogAppender appender, String msg) throws LogException {
        for (int i = 0; i < 100; i++)
            write(appender, msg);
    }

    private static void write(ILogAppender appender, String msg) throws LogException {
        // The event is built by hand and passed to the given appender directly, so only that
        // instance sees it; no tags are set.
        LogEventInfo info = new LogEventInfo();
        info.setLevel(LogLevel.INFO);
        info.setLogName("batch");
        info.setMessage(msg);
        info.setTimeStamp(new Date());
        appender.writeLog(info);
    }

    /** 含该消息的日志包的 ApplicationID，未收到时为 null */
    private static Integer applicationIdOf(String msg) {
        ObjectMapper mapper = new ObjectMapper();
        // The first posted package holding an item whose LogMessage equals msg exactly supplies
        // the id.
        for (String body : POSTED) {
            try {
                JsonNode pkg = mapper.readTree(body);
                for (JsonNode item : pkg.get("LogDatas"))
                    if (item.get("LogMessage").asText().equals(msg))
                        return pkg.get("ApplicationID").asInt();
            } catch (IOException e) {
                // A body that is not JSON fails the test instead of being skipped.
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    private static String readFiles(File folder, String namePattern) {
        StringBuilder text = new StringBuilder();
        // Every file in the folder must match namePattern, so a stray file fails with its name;
        // listFiles gives null for a missing folder, and the loop then throws.
        for (File file : folder.listFiles()) {
            assertTrue(file.getName(), file.getName().matches(namePattern));
            try {
                // Contents are joined in listing order, which is unspecified, so callers only test
                // for containment or counts.
                text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return text.toString();
    }

    @Test
    public void configListsAppenders() throws Exception {
        // Indexes 2 and 3 follow the order of the appender elements in the test app.config, which
        // holds four in all.
        AppenderConfiguration[] appenders = LoggingConfigurationManager.loadLogConfiguration().getAppenderConfigurations();
        assertEquals(4, appenders.length);
        assertEquals("daldetec.logging.appender.FileAppender", appenders[2].getType());
        assertEquals("file", appenders[2].getName());
        assertEquals("INFO", appenders[2].getLevel());
        // root is not a bound attribute, so it is looked up in others by its QName.
        assertEquals("target/file-log", appenders[2].getOthers().get(new QName("root")));
        assertEquals("42", appenders[3].getOthers().get(new QName("applicationid")));
    }

    @Test
    public void consoleWritesLine() throws Exception {
        final String msg = marker();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // Autoflush is on, so each println reaches the buffer as soon as it is written.
        System.setOut(new PrintStream(out, true));
        try {
            AppenderManager.writeLog("console-test", LogLevel.WARN, msg);
            // await needs a non-null value to stop, so the stream stands for "found" and null for
            // "not yet".
            await(() -> out.toString().contains(msg) ? out : null);
        } finally {
            System.setOut(original);
        }
        // (?s) lets .* span line breaks; the expected line is a yyyy/MM/dd date, an HH:mm:ss time,
        // the level, the logger name, " - " and then the message.
        assertTrue(out.toString(), out.toString()
                .matches("(?s).*\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d WARN console-test - " + msg + ".*"));
    }

    @Test
    public void fileTakesInfoAndAboveOnly() throws Exception {
        String debug = marker(), info = marker();
        AppenderManager.writeLog("file-test", LogLevel.DEBUG, debug);
        AppenderManager.writeLog("file-test", LogLevel.INFO, info);
        String text = await(() -> {
            // File names must have the form yyyy_MM_dd_HH_0.log, with the trailing 0 matched
            // literally.
            String all = readFiles(FILE_LOG, "\\d{4}_\\d\\d_\\d\\d_\\d\\d_0\\.log");
            return all.contains(info) ? all : null;
        });
        assertTrue(text.contains("INFO file-test - " + info));
        // DEBUG is below the INFO level that app.config sets for the file appender, so the debug
        // marker must not appear.
        assertFalse(text.contains(debug));
    }

    @Test
    public void fileAppendersKeepToTheirOwnFolders() throws Exception {
        File rootA = new File("target/" + marker()), rootB = new File("target/" + marker());
        rootA.mkdirs();
        rootB.mkdirs();
        String a = marker(), b = marker();
        FileAppender appenderA = init(new FileAppender(), "root", rootA.getPath());
        FileAppender appenderB = init(new FileAppender(), "root", rootB.getPath());
        // The writes are interleaved so both appenders work side by side; 100 each fills one batch
        // per appender.
        for (int i = 0; i < 100; i++) {
            write(appenderA, a);
            write(appenderB, b);
        }
        // Waits until all 100 lines are in each folder, then checks that neither marker reached
        // the other folder.
        await(() -> count(readFiles(rootA, ".*"), a) == 100 && count(readFiles(rootB, ".*"), b) == 100 ? a : null);
        assertEquals(0, count(readFiles(rootA, ".*"), b) + count(readFiles(rootB, ".*"), a));
    }

    @Test
    public void fileWritesAgainAfterAFailedWrite() throws Exception {
        File root = new File("target/" + marker()); // 首个批次写入时目录还不存在
        FileAppender appender = init(new FileAppender(), "root", root.getPath());
        writeBatch(appender, marker());
        // The failed first batch is expected to be reported in the event log with the folder's
        // absolute path; only then is the folder created.
        await(() -> readFiles(EVENT_LOG, ".*").contains(root.getAbsolutePath()) ? root : null);
        root.mkdirs();
        String msg = marker();
        writeBatch(appender, msg);
        // All 100 lines of the second batch must arrive, which shows that the appender writes
        // again after the failure.
        await(() -> count(readFiles(root, ".*"), msg) == 100 ? root : null);
    }

    @Test
    public void centralAppendersPostUnderTheirOwnApplicationId() throws Exception {
        String server = "http://127.0.0.1:18931/", seven = marker(), eight = marker();
        // Same server but different applicationid values, so the id in each package has to come
        // from the appender that posted it.
        CentralizedAppender appender7 = init(new CentralizedAppender(), "applicationid", "7", "server", server);
        CentralizedAppender appender8 = init(new CentralizedAppender(), "applicationid", "8", "server", server);
        write(appender7, seven);
        write(appender8, eight);
        assertEquals(7, (int) await(() -> applicationIdOf(seven)));
        assertEquals(8, (int) await(() -> applicationIdOf(eight)));
    }

    @Test
    public void centralPostsPackageWithTags() throws Exception {
        String info = marker(), error = marker();
        // The MDC entry exists only around the two writes, yet it must show up in the posted tags,
        // so the tags must reflect the MDC as it was at write time.
        MDC.put("user", "alice");
        try {
            AppenderManager.writeLog("central-test", LogLevel.INFO, info);
            AppenderManager.writeLog("central-test", LogLevel.ERROR, error, new IllegalStateException("boom"));
        } finally {
            MDC.remove("user");
        }
        // The two markers may arrive in one package or in separate ones, so all bodies are joined
        // before searching.
        await(() -> {
            String all = String.join("", POSTED);
            return all.contains(info) && all.contains(error) ? all : null;
        });
        ObjectMapper mapper = new ObjectMapper();
        JsonNode pkg = null, infoItem = null, errorItem = null;
        for (String body : POSTED) {
            for (JsonNode item : mapper.readTree(body).get("LogDatas")) {
                // startsWith is used because the ERROR item's message carries the exception text
                // after the marker, as checked below.
                if (item.get("LogMessage").asText().startsWith(info)) {
                    pkg = mapper.readTree(body);
                    infoItem = item;
                }
                if (item.get("LogMessage").asText().startsWith(error))
                    errorItem = item;
            }
        }
        // 42 is the applicationid of the fourth appender in app.config, as configListsAppenders
        // checks.
        assertEquals(42, pkg.get("ApplicationID").asInt());
        assertTrue(pkg.hasNonNull("HostName") && pkg.hasNonNull("HostIP"));
        assertEquals("INFO", infoItem.get("LogLevel").asText());
        assertEquals("central-test", infoItem.get("LoggerName").asText());
        assertTrue(infoItem.get("Tags").asText(), infoItem.get("Tags").asText().contains("user=alice"));
        assertEquals("ERROR", errorItem.get("LogLevel").asText());
        assertTrue(errorItem.get("LogMessage").asText().contains("java.lang.IllegalStateException: boom"));
        // The ERROR item must carry a TraceChain tag even though nothing of that name was put in
        // the MDC.
        assertTrue(errorItem.get("Tags").asText().contains("TraceChain="));
    }

    @Test
    public void eventLogLandsInHourlyFile() throws Exception {
        AppenderManager.writeLog("event-test", LogLevel.INFO, marker());
        // Event log files are named per hour as yyyy_MM_dd_HH.log; the test waits for any [LOG
        // EVENT] entry, not for its own marker.
        await(() -> readFiles(EVENT_LOG, "\\d{4}_\\d\\d_\\d\\d_\\d\\d\\.log").contains("[LOG EVENT]") ? EVENT_LOG : null);
    }

    @Test
    public void pendingEventsFlushedAtExitWithServiceDown() throws Exception {
        EXIT_LOG.mkdirs();
        String msg = marker();
        // target/test-classes/exit comes first on the child's classpath, so an app.config in that
        // folder is found before the one in test-classes; inheritIO sends the child's output to
        // this console.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                "target/test-classes/exit" + File.pathSeparator + System.getProperty("java.class.path"),
                AppenderManagerTest.class.getName(), msg).inheritIO().start();
        // Allows up to 60 seconds for the child to end; destroyForcibly then stops a child that
        // hung, before the assertion reports it.
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        process.destroyForcibly();
        assertTrue("the program did not end", ended);
        // The line has to be under target/exit-log once the child has exited, although the child's
        // main itself never flushes.
        assertTrue(readFiles(EXIT_LOG, ".*\\.log").contains("INFO exit - " + msg));
    }

    @Test
    public void tryGetMatchesNameIgnoringCase() {
        assertEquals(LogLevel.WARN, LogLevel.tryGet("wArN"));
        // Unknown and null names fall back to DEBUG rather than throwing.
        assertEquals(LogLevel.DEBUG, LogLevel.tryGet("FATAL"));
        assertEquals(LogLevel.DEBUG, LogLevel.tryGet(null));
    }

    @Test
    public void centralRefusesConfigWithoutApplicationIdOrServer() {
        AppenderConfiguration noServer = new AppenderConfiguration();
        noServer.getOthers().put(new QName("applicationid"), "42");
        AppenderConfiguration noApplicationId = new AppenderConfiguration();
        noApplicationId.getOthers().put(new QName("server"), "http://127.0.0.1:18931/");
        for (AppenderConfiguration conf : new AppenderConfiguration[] { noServer, noApplicationId }) {
            // Each config lacks one of the two required attributes, and init must throw
            // LogException for both.
            try {
                new CentralizedAppender().init(conf);
                fail("accepted " + conf.getOthers());
            } catch (LogException expected) {
            }
        }
    }

    @Test
    public void fileRefusesConfigWithoutRoot() {
        try {
            // An empty config has nothing in others, so there is no root.
            new FileAppender().init(new AppenderConfiguration());
            fail("accepted a config without root");
        } catch (LogException expected) {
        }
    }
}

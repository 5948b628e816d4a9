import java.io.File;

import org.slf4j.MDC;

import daldetec.logging.AppenderManager;
import daldetec.logging.entity.LogLevel;

/**
 * A program that logs through daldetec-logging with the app.config beside it.
 * Run from the project root, after mvn package:
 * cd example && java -cp "../target/classes:../target/lib/*:." Example.java
 */
public class Example {
    public static void main(String[] args) {
        // The logs folder is made before the first write, because a file appender's batch fails
        // while its root folder is missing.
        new File("logs").mkdirs();
        // Tags are read from the MDC at each write, so every line below carries orderId.
        MDC.put("orderId", "A-1001");

        AppenderManager.writeLog("Example", LogLevel.DEBUG, "starting the example");
        AppenderManager.writeLog("Example", LogLevel.INFO, "order received");
        AppenderManager.writeLog("Example", LogLevel.WARN, "stock is low");
        AppenderManager.writeLog("Example", LogLevel.ERROR, "payment failed", new IllegalStateException("card declined"));
        // 返回后由关闭钩子把文件和集中日志的缓存刷出
    }
}

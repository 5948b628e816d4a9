/*
 * Stand-in for the central log service (a server of the product's owner that can't be had here).
 * It takes the JSON package that CentralizedAppender POSTs to /Logging/LoggingService/OnLogReceived,
 * prints one line for each item and answers with the number of items it took.
 * Run from the project root, after mvn package: java -cp "target/lib/*" stubs/LogServer.java 8088
 */

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LogServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Logging/LoggingService/OnLogReceived", LogServer::onLogReceived);
        server.start();
        System.out.println("LogServer listening on 127.0.0.1:" + port);
    }

    private static void onLogReceived(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try (InputStream body = exchange.getRequestBody()) {
            if (!"POST".equals(exchange.getRequestMethod())
                    || !"/Logging/LoggingService/OnLogReceived".equals(exchange.getRequestURI().getPath())) {
                status = 404;
                answer = "not found";
            } else {
                JsonNode pkg = MAPPER.readTree(body);
                JsonNode items = pkg.path("LogDatas");
                for (JsonNode item : items) {
                    System.out.printf("%s %s(%s) %s %s %s - %s [%s]%n", pkg.path("ApplicationID").asText(),
                            pkg.path("HostName").asText(), pkg.path("HostIP").asText(), item.path("LogDateStr").asText(),
                            item.path("LogLevel").asText(), item.path("LoggerName").asText(),
                            item.path("LogMessage").asText(), item.path("Tags").asText());
                }
                answer = String.valueOf(items.size());
            }
        } catch (IOException e) {
            status = 400;
            answer = "bad package: " + e.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

/*
 * Stand-in for the data receiving endpoint: an HTTP server on the port and path of the url in
 * iscb/poa.properties. It takes a POSTed JSON array and appends each event, one JSON line each,
 * to the file named on the command line, answering 200; a body that is not a JSON array gets 400.
 */
package stub;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PushReceiver {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]));
        System.out.println("receiving on port " + server.getAddress().getPort() + ", events to " + args[0]);
    }

    public static HttpServer start(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = PushReceiver.class.getResourceAsStream("/iscb/poa.properties")) {
            properties.load(in);
        }
        URL url = new URL(properties.getProperty("url"));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> receive(exchange, file));
        server.start();
        return server;
    }

    private static synchronized void receive(HttpExchange exchange, Path file) throws IOException {
        JsonNode events;
        try (InputStream in = exchange.getRequestBody()) {
            events = new ObjectMapper().readTree(in);
        } catch (IOException e) {
            events = null;
        }
        int status = 400;
        if (events != null && events.isArray()) {
            StringBuilder lines = new StringBuilder();
            events.forEach(event -> lines.append(event).append('\n'));
            Files.write(file, lines.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}

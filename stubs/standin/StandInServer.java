/*
 * Stand-in for the game's reward server and the version-check library's update server, which
 * can't be had: the JDK's HttpServer on 127.0.0.1, with the codes and version records of a data
 * file (stubs/server-data.txt). A code is spent once redeemed, for as long as the server runs.
 *   java -cp target/classes standin.StandInServer PORT [DATA_FILE]
 * The app reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StandInServer {
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, String[]> versions = new HashMap<>();
    private final Set<String> spent = new HashSet<>();
    private final HttpServer server;

    public StandInServer(int port, String dataFile) throws IOException {
        // cdkey CODE TYPE1 NUMBER1 TYPE2 NUMBER2 TYPE3 NUMBER3 EXPIRY | version PACKAGE VERSION_CODE URL
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            String[] fields = line.trim().split("\\s+");
            if (fields[0].equals("cdkey")) {
                codes.put(fields[1], fields);
            } else if (fields[0].equals("version")) {
                versions.put(fields[1], fields);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/server/cdkey.php", exchange -> answer(exchange, redeem(query(exchange).get("cdkey"))));
        server.createContext("/checkversion", exchange -> answer(exchange, latest(query(exchange).get("package"))));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String redeem(String code) {
        String[] c = codes.get(code);
        if (c == null) {
            return "{\"retcode\":101}";
        }
        if (spent.contains(code)) {
            return "{\"retcode\":102}";
        }
        if (LocalDate.now().isAfter(LocalDate.parse(c[8]))) {
            return "{\"retcode\":103}";
        }
        spent.add(code);
        return String.format("{\"retcode\":104,\"data\":{\"type1\":\"%s\",\"number1\":\"%s\",\"type2\":\"%s\","
                + "\"number2\":\"%s\",\"type3\":\"%s\",\"number3\":\"%s\"}}", c[2], c[3], c[4], c[5], c[6], c[7]);
    }

    private String latest(String pkg) {
        String[] v = versions.get(pkg);
        return v == null ? null : String.format("{\"versionCode\":%s,\"url\":\"%s\"}", v[2], v[3]);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = (json + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]),
                args.length > 1 ? args[1] : "stubs/server-data.txt");
        System.out.println("stand-in server on 127.0.0.1:" + server.port());
    }
}

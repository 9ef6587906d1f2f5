/*
 * Stand-in for the game's score server (not the real one, which is not part of this project).
 * Run: java stubs/ScoreServer.java [port]   (default port 8765, on this machine only)
 *
 * It reads the request as ServerUploader writes it: one DataOutputStream.writeUTF string of
 * key=value fields, each followed by a form feed (v, srl, m, gn, gv, ng, usr, pwd, lang, then
 * n<i>, d<i>, l<i>, s<i> for each score, then key). It keeps every score it is sent, one password
 * per user name (the first one seen) and the serials it has handed out, and answers:
 *   200  pos=<rank>\fd=<mode>\fsrl=<serial>\finfLogin=<text>\finfHelp=<text>\f
 *   401  infLogin=<text>\finfHelp=<text>\f   (a user name sent with another password)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScoreServer {

    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> serials = new HashSet<>();
    /** Every score received, once each: user, name, mode, level and score. */
    private final Set<List<String>> scores = new HashSet<>();
    private int nextSerial = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ScoreServer scoreServer = new ScoreServer();
        server.createContext("/", scoreServer::handle);
        server.start();
        System.out.println("score server listening on " + server.getAddress().getPort());
    }

    static Map<String, String> parse(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String field : body.split("\f")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                fields.put(field.substring(0, eq), field.substring(eq + 1));
            }
        }
        return fields;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new DataInputStream(exchange.getRequestBody()).readUTF();
        Map<String, String> fields = parse(body);
        System.out.println("received " + fields);
        String user = fields.getOrDefault("usr", "");
        String password = fields.getOrDefault("pwd", "");
        String known = passwords.putIfAbsent(user, password);
        if (known != null && !known.equals(password)) {
            System.out.println("refused: wrong password for " + user);
            reply(exchange, 401, "infLogin=The password for " + user + " is not the one first sent.\finfHelp=" + help() + "\f");
            return;
        }
        String serial = fields.getOrDefault("srl", "");
        if (!serials.contains(serial)) {
            serial = Integer.toString(nextSerial++);
            serials.add(serial);
            System.out.println("new device, serial " + serial);
        }
        long best = -1;
        String bestMode = "0";
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (!field.getKey().matches("s[0-9]+")) {
                continue;
            }
            String i = field.getKey().substring(1);
            long score = Long.parseLong(field.getValue());
            scores.add(List.of(user, fields.get("n" + i), fields.get("d" + i), fields.get("l" + i), field.getValue()));
            if (score > best) {
                best = score;
                bestMode = fields.get("d" + i);
            }
        }
        int rank = 1;
        for (List<String> entry : scores) {
            if (Long.parseLong(entry.get(4)) > best) {
                rank++;
            }
        }
        System.out.println("best " + best + " in mode " + bestMode + " ranks " + rank + " of " + scores.size());
        reply(exchange, 200, "pos=" + rank + "\fd=" + bestMode + "\fsrl=" + serial + "\finfLogin=Logged in as " + user
                + ".\finfHelp=" + help() + "\f");
    }

    private String help() {
        return "Scores are kept per user name. The first password sent for a name becomes its password. "
                + scores.size() + " scores from " + passwords.size() + " users are kept.";
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

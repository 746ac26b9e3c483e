/*
 * Stand-in for Google's Gmail API server (gmail.googleapis.com): a plain HTTP server on 127.0.0.1
 * that answers the two calls the app makes, users.messages.list (newest first, with maxResults and
 * the q filter "newer_than:<n>d") and users.messages.get (format metadata: id, internalDate and
 * the From header), from the mailboxes the run fills. A request whose "Authorization: Bearer"
 * token is not the one the GoogleAccountCredential stand-in gives the user ("token-" + user) is
 * answered 401. The system property w770.gmail.url points the app at it.
 */
package jp.co.norvazo.cal.w770.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GmailServer implements AutoCloseable {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** A mail in a mailbox: its id, sender (the From header) and the time Gmail received it. */
    public static final class Mail {
        public final String id;
        public final String from;
        public final long internalDate;

        Mail(String id, String from, long internalDate) {
            this.id = id;
            this.from = from;
            this.internalDate = internalDate;
        }
    }

    /** The mailboxes, by user (the account name). */
    public final Map<String, List<Mail>> mailboxes = new ConcurrentHashMap<>();
    /** The requests, as "<path>?<query>", in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** When not 0, every request is answered with this status (e.g. 503). */
    public volatile int error;

    private final HttpServer server;

    public GmailServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gmail/v1/users/", this::answer);
        server.start();
    }

    /** Puts a mail into the user's mailbox, received at the given time; returns its id. */
    public String deliver(String user, String from, long internalDate) {
        List<Mail> box = mailboxes.computeIfAbsent(user, u -> new CopyOnWriteArrayList<>());
        Mail mail = new Mail(Long.toHexString(internalDate) + box.size(), from, internalDate);
        box.add(mail);
        return mail.id;
    }

    /** The URL that stands for Gmail's root URL (https://gmail.googleapis.com/). */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        // <user>/messages or <user>/messages/<id>
        String[] path = exchange.getRequestURI().getPath().substring("/gmail/v1/users/".length()).split("/");
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        requests.add(exchange.getRequestURI().getPath() + "?" + raw);
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        String user = path[0];
        List<Mail> box = mailboxes.getOrDefault(user, new ArrayList<>());
        if (error != 0) {
            send(exchange, error, "{\"error\":{\"code\":" + error + ",\"message\":\"error\"}}");
        } else if (!("Bearer token-" + user).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
        } else if (path.length == 2) {
            String q = query.getOrDefault("q", "");
            long since = q.matches("newer_than:\\d+d")
                    ? System.currentTimeMillis() - Long.parseLong(q.substring(11, q.length() - 1)) * DAY : 0;
            List<Mail> newest = new ArrayList<>(box);
            newest.sort(Comparator.comparingLong((Mail m) -> m.internalDate).reversed());
            StringBuilder list = new StringBuilder();
            int max = Integer.parseInt(query.getOrDefault("maxResults", "100"));
            for (Mail mail : newest) {
                if (mail.internalDate > since && max-- > 0) {
                    list.append(list.length() == 0 ? "" : ",")
                            .append("{\"id\":\"").append(mail.id).append("\",\"threadId\":\"").append(mail.id).append("\"}");
                }
            }
            send(exchange, 200, list.length() == 0 ? "{\"resultSizeEstimate\":0}" : "{\"messages\":[" + list + "]}");
        } else {
            Mail mail = box.stream().filter(m -> m.id.equals(path[2])).findFirst().orElse(null);
            if (mail == null) {
                send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
            } else {
                send(exchange, 200, "{\"id\":\"" + mail.id + "\",\"threadId\":\"" + mail.id + "\",\"internalDate\":\""
                        + mail.internalDate + "\",\"payload\":{\"headers\":[{\"name\":\"From\",\"value\":\""
                        + mail.from.replace("\"", "\\\"") + "\"}]}}");
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

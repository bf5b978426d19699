/*
 * Stand-in for the game's server (not here), on this machine: the JDK's HttpServer on the port
 * that its caller gives, taking the app's form posts to /fantasyvengeance/.
 * tmpl=register keeps the rid with the session cookie that came with it; tmpl=amazon-verifier
 * answers "1" only for a purchase token that a test's own call marked paid, else "0".
 */
package com.ralvedor.fantasyvengeance.gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {

    private final HttpServer server;
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    /** Registered push ids, each with the session cookie that came with it. */
    public final Map<String, String> registered = new ConcurrentHashMap<>();
    /** The user agent of each post taken, in order. */
    public final List<String> userAgents = new CopyOnWriteArrayList<>();

    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/fantasyvengeance/", this::handle);
        server.start();
    }

    /** What the Appstore and the game's accounts would know after a real purchase: only a test calls this. */
    public void markPaid(String purchaseToken) {
        paid.add(purchaseToken);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nv = pair.split("=", 2);
            if (nv.length == 2) {
                form.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
            }
        }
        userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
        String answer = null;
        if ("register".equals(form.get("tmpl")) && form.containsKey("rid")) {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            registered.put(form.get("rid"), cookie == null ? "" : cookie);
            answer = "1";
        } else if ("amazon-verifier".equals(form.get("tmpl"))) {
            answer = paid.contains(form.get("pt")) ? "1" : "0";
        }
        byte[] body = (answer == null ? "unknown request" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

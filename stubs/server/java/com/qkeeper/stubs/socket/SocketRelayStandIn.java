// Stand-in for the smart socket's relay server (socket-relay.example:8182): keeps the states of the socket's two switches
// and answers GET /device/ss<N>/cmd/<0 off|1 on|2 state> with "1" (done / on) or "0" (off). It listens on 127.0.0.1 only;
// the app reaches it as its HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=this port), so its address stays as written.
package com.qkeeper.stubs.socket;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SocketRelayStandIn {
    static final Pattern CMD = Pattern.compile("/device/ss([01])/cmd/([012])");
    private final boolean[] on = new boolean[2];
    private final HttpServer server;

    public SocketRelayStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                Matcher m = CMD.matcher(ex.getRequestURI().getPath());
                String answer = null;
                if (m.matches()) {
                    int sw = Integer.parseInt(m.group(1)), cmd = Integer.parseInt(m.group(2));
                    synchronized (on) {
                        if (cmd < 2) on[sw] = cmd == 1;
                        answer = cmd < 2 || on[sw] ? "1" : "0";
                    }
                }
                byte[] b = (answer == null ? "unknown command" : answer).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(answer == null ? 404 : 200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            }
        });
    }

    public SocketRelayStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public boolean isOn(int sw) {
        synchronized (on) {
            return on[sw];
        }
    }

    public void setOn(int sw, boolean state) {
        synchronized (on) {
            on[sw] = state;
        }
    }
}

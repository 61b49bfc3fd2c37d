/*
 * The room server: a WebSocket server on the phone that a second player's page joins over the
 * Wi-Fi. Each text message from a player goes unchanged to the listener, possibly on the server's
 * own thread, and broadcastState sends the host page's game state to every open player. Calls may
 * come from the bridge's thread, the UI thread and the network pool at once.
 */
package com.lanmefen.wledarcade;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

public class ArcadeHostServer {

    public interface Listener {
        void onMessage(String msg);
    }

    public static final int PORT = 8765;

    private final Listener listener;
    private volatile WebSocketServer server;
    private String reply;

    public ArcadeHostServer(Listener listener) {
        this.listener = listener;
    }

    /** Listens on all interfaces and returns the page's JSON reply once it listens or has failed. */
    public synchronized String start() {
        if (server != null) return reply;
        CountDownLatch ready = new CountDownLatch(1);
        Exception[] failure = new Exception[1];
        WebSocketServer s = new WebSocketServer(new InetSocketAddress(PORT)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            @Override public void onMessage(WebSocket conn, String msg) { listener.onMessage(msg); }
            @Override public void onStart() { ready.countDown(); }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                // An error without a connection is the server's own, such as a failed bind.
                if (conn == null) {
                    failure[0] = ex;
                    ready.countDown();
                }
            }
        };
        s.setReuseAddr(true);
        s.start();
        try {
            if (!ready.await(5, TimeUnit.SECONDS)) failure[0] = new Exception("timed out");
        } catch (InterruptedException e) {
            failure[0] = e;
        }
        if (failure[0] != null) {
            try {
                s.stop(0);
            } catch (InterruptedException ignored) {
            }
            return "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(failure[0].getMessage())) + "}";
        }
        String ip = siteLocalIPv4();
        reply = "{\"ok\":true,\"ip\":" + (ip == null ? "null" : JSONObject.quote(ip)) + ",\"port\":" + PORT + "}";
        server = s;
        return reply;
    }

    /** Closes the players and the port; does nothing when not running. */
    public synchronized void stop() {
        if (server == null) return;
        try {
            server.stop(1000);
        } catch (InterruptedException ignored) {
        }
        server = null;
    }

    public int clientCount() {
        WebSocketServer s = server;
        return s == null ? 0 : s.getConnections().size();
    }

    public void broadcastState(String json) {
        WebSocketServer s = server;
        if (s != null) s.broadcast(json);
    }

    private static String siteLocalIPv4() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) return a.getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}

/*
 * Drives the room server through the bridge's startRoom, sendRoomState and stopRoom. A WebSocket
 * client plays the second player on loopback at the fixed port. Each test builds a new Page and
 * pauses, stops and destroys the activity afterwards.
 */
package com.lanmefen.wledarcade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    private Page page;

    @Before
    public void start() {
        page = new Page();
    }

    @After
    public void destroy() {
        page.controller.pause().stop().destroy();
    }

    /** A second player's page; what the host sends lands in received. */
    static final class Player extends WebSocketClient {
        /**
         * Messages arrive on the client's own thread, and the queue lets the test thread wait for
         * them with a timeout.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        Player() throws Exception {
            super(new URI("ws://127.0.0.1:" + ArcadeHostServer.PORT));
            // Fails the test unless the connection opens within 5 s.
            assertTrue(connectBlocking(5, TimeUnit.SECONDS));
        }

        @Override public void onOpen(ServerHandshake handshake) { }
        @Override public void onMessage(String message) { received.add(message); }
        @Override public void onClose(int code, String reason, boolean remote) { }
        @Override public void onError(Exception ex) { }
    }

    @Test
    public void playerJoinsSteersAndReceivesState() throws Exception {
        String reply = (String) page.call("startRoom");
        JSONObject json = new JSONObject(reply);
        assertTrue(json.getBoolean("ok"));
        assertEquals(ArcadeHostServer.PORT, json.getInt("port"));
        // A second start while running returns the same reply string.
        assertEquals(reply, page.call("startRoom"));

        Player player = new Player();
        player.send("{\"dir\":\"up\"}");
        List<String> scripts = page.scripts("__onRemoteP2Message(", 5000);
        // The player's text reaches the page unchanged, as a quoted JSON string argument to
        // window.__onRemoteP2Message.
        assertTrue(scripts.get(scripts.size() - 1).endsWith("window.__onRemoteP2Message(\"{\\\"dir\\\":\\\"up\\\"}\");"));

        page.call("sendRoomState", "{\"score\":[1,0]}");
        assertEquals("{\"score\":[1,0]}", player.received.poll(5, TimeUnit.SECONDS));

        page.call("stopRoom");
        // Polls up to 100 × 20 ms = 2 s for the close.
        for (int i = 0; i < 100 && !player.isClosed(); i++) Thread.sleep(20);
        assertTrue(player.isClosed());
        // Starting again after stop must succeed on the same port.
        assertTrue(new JSONObject((String) page.call("startRoom")).getBoolean("ok"));
    }

    @Test
    public void stateWithoutPlayersIsDropped() throws Exception {
        page.call("sendRoomState", "{}");
        page.call("startRoom");
        // Sent with no player connected, so it reaches nobody; if it were kept, the poll below
        // would return "early" instead of "late".
        page.call("sendRoomState", "early");
        Player player = new Player();
        page.call("sendRoomState", "late");
        assertEquals("late", player.received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void busyPortIsReported() throws Exception {
        // Holding the port makes the bind fail, which startRoom must report as ok false with an
        // error.
        try (ServerSocket busy = new ServerSocket(ArcadeHostServer.PORT)) {
            JSONObject json = new JSONObject((String) page.call("startRoom"));
            assertEquals(false, json.getBoolean("ok"));
            assertTrue(json.has("error"));
        }
    }
}

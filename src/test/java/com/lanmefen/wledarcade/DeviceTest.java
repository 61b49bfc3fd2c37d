package com.lanmefen.wledarcade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * 1500 bytes make 500 RGB LEDs, and byte i holds i mod 256, so any offset can be checked by
     * its content.
     */
    private static final byte[] PIXELS = new byte[1500];

    static {
        for (int i = 0; i < PIXELS.length; i++) PIXELS[i] = (byte) i;
    }

    private Page page;
    private DatagramSocket device;

    @Before
    public void start() throws Exception {
        page = new Page();
        // Port 0 lets the system pick a free port, which frame reads back with getLocalPort.
        device = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Makes receive throw after 5 s when an expected packet never comes, instead of hanging
        // the test.
        device.setSoTimeout(5000);
    }

    @After
    public void stop() {
        device.close();
    }

    /**
     * The pixels reach the bridge as a NO_WRAP Base64 string.
     */
    private void frame(String ip, int protocol, int timeout, byte[] rgb) throws Exception {
        page.call("sendUdpFrame", ip, device.getLocalPort(), protocol, timeout, Base64.encodeToString(rgb, Base64.NO_WRAP));
    }

    private byte[] receive() throws Exception {
        // 2000 bytes exceeds the largest expected packet (10 + 1440 DDP, 4 + 1467 DNRGB), and
        // copyOf trims to what arrived.
        DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
        device.receive(p);
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    @Test
    public void ddpSplitsAtFourHundredEightyLeds() throws Exception {
        // Each 500-LED frame splits into 480 LEDs (1440 bytes) and 20 LEDs (60 bytes), so eight
        // frames give 16 packets.
        for (int f = 0; f < 8; f++) frame("127.0.0.1", 2, 2, PIXELS);
        int seq = 0;
        for (int i = 0; i < 16; i++) {
            byte[] p = receive();
            boolean last = i % 2 == 1;
            int off = last ? 1440 : 0;
            int len = last ? 60 : 1440;
            // The push bit is set only on the last packet of a frame.
            assertEquals(0x40 | (last ? 1 : 0), p[0]);
            // Sequence runs 1..15 and wraps; after 15, 15 % 15 + 1 = 1, so the sixteenth packet
            // checks the wrap.
            assertEquals(seq % 15 + 1, p[1]);
            seq = p[1];
            assertEquals(0x0B, p[2]);
            assertEquals(0x01, p[3]);
            // Only the low two bytes of the offset are read; the high ones stay zero for 1500
            // bytes.
            assertEquals(off, ((p[6] & 0xFF) << 8) | (p[7] & 0xFF));
            assertEquals(len, ((p[8] & 0xFF) << 8) | (p[9] & 0xFF));
            assertArrayEquals(Arrays.copyOfRange(PIXELS, off, off + len), Arrays.copyOfRange(p, 10, p.length));
        }
    }

    @Test
    public void dnrgbSplitsAtFourHundredEightyNineLedsAndClampsTheTimeout() throws Exception {
        // Timeouts 0 and 300 are expected to arrive clamped to 1 and 255.
        frame("127.0.0.1", 4, 0, PIXELS);
        frame("127.0.0.1", 4, 300, PIXELS);
        for (int timeout : new int[]{1, 255}) {
            for (int start : new int[]{0, 489}) {
                byte[] p = receive();
                assertEquals(4, p[0]);
                assertEquals(timeout, p[1] & 0xFF);
                assertEquals(start, ((p[2] & 0xFF) << 8) | (p[3] & 0xFF));
                // 489 LEDs are 1467 bytes, so the second packet starts at LED 489 and carries 1500
                // - 1467 = 33 bytes.
                assertArrayEquals(Arrays.copyOfRange(PIXELS, start * 3, Math.min(1500, start * 3 + 1467)),
                        Arrays.copyOfRange(p, 4, p.length));
            }
        }
    }

    @Test
    public void blankIpAndShortPayloadSendNothingAndReleaseSendsFourZero() throws Exception {
        // Neither a blank IP nor a payload shorter than one LED may send anything, otherwise the
        // first packet received would not be the release.
        frame("  ", 4, 1, PIXELS);
        frame("127.0.0.1", 4, 1, new byte[2]);
        page.call("releaseRealtime", "127.0.0.1", device.getLocalPort());
        assertArrayEquals(new byte[]{4, 0}, receive());
    }

    /**
     * Answers /json/info with info and /missing with 404, and echoes method, Content-Type and body
     * for any other path, so a test sees what the bridge sent.
     */
    private static HttpServer serve(String host, int port, String info) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", x -> {
            byte[] body = x.getRequestURI().getPath().equals("/json/info") ? info.getBytes(StandardCharsets.UTF_8)
                    : (x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        return server;
    }

    /** The arguments of the page callback that answers id: id, status, body, error. */
    private JSONArray callback(String id) throws Exception {
        List<String> scripts = page.scripts("__wledNativeCallback(\"" + id + "\"", 20000);
        // scripts stops at the first match, so the last script is the callback for id.
        String js = scripts.get(scripts.size() - 1);
        assertTrue(js, js.startsWith("window.__wledNativeCallback(") && js.endsWith(");"));
        // The 28-character prefix "window.__wledNativeCallback(" and the trailing ");" are cut
        // off, and the arguments are parsed as a JSON array.
        return new JSONArray("[" + js.substring(28, js.length() - 2) + "]");
    }

    @Test
    public void httpRequestAnswersThroughTheCallback() throws Exception {
        HttpServer server = serve("127.0.0.1", 0, "{}");
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            page.call("httpRequest", "get", "GET", base + "/json/state", null);
            // A GET carries no Content-Type and no body, so the echo is "GET null ".
            assertEquals("[\"get\",200,\"GET null \",null]", callback("get").toString());
            page.call("httpRequest", "post", "POST", base + "/json/state", "{\"on\":true}");
            assertEquals("POST application/json; charset=utf-8 {\"on\":true}", callback("post").getString(2));
            page.call("httpRequest", "missing", "GET", base + "/missing", null);
            // A 404 still arrives as a status with its body and a null error.
            assertEquals("[\"missing\",404,\"GET null \",null]", callback("missing").toString());
        } finally {
            server.stop(0);
        }
        // With the server stopped the request fails: status 0, empty body and a non-null error.
        page.call("httpRequest", "down", "GET", base + "/json/info", null);
        JSONArray down = callback("down");
        assertEquals(0, down.getInt(1));
        assertEquals("", down.getString(2));
        assertFalse(down.isNull(3));
    }

    @Test
    public void scanLanFindsTheDevicesInAddressOrder() throws Exception {
        // scanLan probes a whole subnet: only the stand-in from stubs/lan.sh may be scanned.
        assertNotNull("run inside stubs/lan.sh", NetworkInterface.getByName("arcade0"));
        // The servers start out of address order, and the router answer has only a name; the scan
        // is expected to list just the two others, sorted by address.
        HttpServer[] servers = {
            serve("192.168.77.1", 80, "{\"name\":\"router\"}"),
            serve("192.168.77.3", 80, "{\"name\":\"Right\",\"ver\":\"0.15\",\"leds\":{\"count\":256}}"),
            serve("192.168.77.2", 80, "{\"name\":\"Left\",\"ver\":\"0.14\",\"leds\":{\"count\":256}}"),
        };
        try {
            page.call("scanLan", "scan");
            JSONArray answer = callback("scan");
            assertEquals(200, answer.getInt(1));
            JSONArray found = new JSONArray(answer.getString(2));
            assertEquals(2, found.length());
            assertEquals("192.168.77.2", found.getJSONObject(0).getString("ip"));
            assertEquals("Left", found.getJSONObject(0).getString("name"));
            assertEquals("0.15", found.getJSONObject(1).getString("ver"));
        } finally {
            for (HttpServer s : servers) s.stop(0);
        }
    }
}

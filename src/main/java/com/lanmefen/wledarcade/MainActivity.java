/*
 * Loads a bundled web page into a WebView that fills the screen and exposes a JavaScript bridge
 * named WledNative. Through the bridge the page can send LED frames over UDP, make HTTP calls,
 * scan the local subnet for hosts whose /json/info reports "leds", toggle system fullscreen and
 * drive a room server. Bridge calls arrive off the UI thread, so UDP sends go to a single-thread
 * executor, while HTTP calls and scans go to a cached pool. Results return to the page through
 * window.__wledNativeCallback, keyed by the caller's id and posted to the UI thread. The socket,
 * executors and room server live as long as the activity and are released in onDestroy.
 */
package com.lanmefen.wledarcade;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private WebView webView;
    /** Single thread, so UDP frames and DDP sequence numbers go out in order. */
    private final ExecutorService udpExec = Executors.newSingleThreadExecutor();
    /**
     * Cached pool for HTTP requests, LAN scans and room broadcasts, so a slow request never delays
     * a UDP frame.
     */
    private final ExecutorService netExec = Executors.newCachedThreadPool();
    /**
     * Host string to address, filled by resolveHost. Entries are never removed while the activity
     * lives, so a host whose address changes keeps its first address.
     */
    private final ConcurrentHashMap<String, InetAddress> dnsCache = new ConcurrentHashMap<>();

    /**
     * Stays null if creation fails in onCreate, and the UDP bridge methods then return without
     * sending.
     */
    private DatagramSocket udpSocket;
    private ArcadeHostServer roomServer;

    /** DDP sequence number, cycles through 1..15. */
    private int ddpSeq = 1;

    /**
     * Set only by applySystemFullscreen and read by onBackPressed to decide whether Back leaves
     * fullscreen or navigates.
     */
    private boolean isFullscreen = false;

    /**
     * 480 LEDs give 1440 payload bytes, so a DDP packet is at most 1450 bytes with its 10-byte
     * header.
     */
    private static final int MAX_DDP_LEDS = 480;            // one DDP RGB fragment
    /**
     * 489 LEDs give 1467 payload bytes, so a DNRGB packet is at most 1471 bytes with its 4-byte
     * header.
     */
    private static final int MAX_DNRGB_LEDS = 489;          // one DNRGB datagram

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A failure here is swallowed, and udpSocket stays null.
        try {
            udpSocket = new DatagramSocket();
        } catch (Exception ignored) {
        }

        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // Bridge methods run on a WebView background thread, not the UI thread. Anything that
        // touches views is therefore re-posted.
        webView.addJavascriptInterface(new WledNativeBridge(), "WledNative");

        // The room server may deliver messages on its own thread, so each one is posted to the
        // WebView. The message is quoted as a JS string literal, and the && guard makes the call a
        // no-op if the page has not defined the handler.
        roomServer = new ArcadeHostServer(msg -> {
            if (webView != null) {
                webView.post(() ->
                        webView.evaluateJavascript(
                                "window.__onRemoteP2Message && window.__onRemoteP2Message("
                                        + JSONObject.quote(msg) + ");",
                                null));
            }
        });

        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    public void onBackPressed() {
        // While fullscreen, Back clicks the page's own fullscreen button so the page and the
        // system bars leave fullscreen together; the script acts only if stageCard still has
        // is-fullscreen.
        if (isFullscreen && webView != null) {
            webView.evaluateJavascript("if (document.getElementById('stageCard').classList.contains('is-fullscreen')) document.getElementById('btnFullscreen').click();", null);
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The socket is closed before the executors are shut down, so a send still in progress
        // throws and is swallowed by its task. shutdownNow then interrupts whatever remains.
        super.onDestroy();
        try {
            if (roomServer != null) roomServer.stop();
            if (udpSocket != null) udpSocket.close();
        } catch (Exception ignored) {
        }
        udpExec.shutdownNow();
        netExec.shutdownNow();
    }

    private void applySystemFullscreen(boolean in) {
        // The flag is recorded before the API-level branch, so it tracks the request even when no
        // insets controller is available.
        isFullscreen = in;
        // API 30 and later hide the bars through WindowInsetsController with swipe-to-reveal;
        // older versions use the deprecated immersive-sticky visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                if (in) {
                    c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                } else {
                    c.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            }
        } else {
            //noinspection deprecation
            int ui = in
                    ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    : View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            getWindow().getDecorView().setSystemUiVisibility(ui);
        }
    }

    /**
     * Two threads missing the cache at once both resolve the host, and the later put wins. IP
     * literals are parsed by getByName without a lookup.
     */
    private InetAddress resolveHost(String host) throws Exception {
        InetAddress a = dnsCache.get(host);
        if (a != null) return a;
        a = InetAddress.getByName(host);
        dnsCache.put(host, a);
        return a;
    }

    /**
     * Always ends in the page's global callback with (id, status, body, error). A null payload
     * becomes "" and a null error becomes JS null, and every string is escaped with
     * JSONObject.quote. evaluateJavascript is posted because WebView calls must run on the UI
     * thread.
     */
    private void dispatchCallback(String id, int status, String payload, String error) {
        if (webView == null) return;
        String body = payload == null ? "" : payload;
        String js = "window.__wledNativeCallback("
                + JSONObject.quote(id) + ","
                + status + ","
                + JSONObject.quote(body) + ","
                + (error == null ? "null" : JSONObject.quote(error))
                + ");";
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    /** e.g. "192.168.1." for 192.168.1.5 — returns null if no active site-local IPv4 interface is found. */
    private static String findLocalWifiSubnetPrefix() {
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            if (ifs == null) return null;
            for (NetworkInterface ni : Collections.list(ifs)) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) {
                        byte[] b = a.getAddress();
                        return (b[0] & 0xFF) + "." + (b[1] & 0xFF) + "." + (b[2] & 0xFF) + ".";
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private final class WledNativeBridge {

        @JavascriptInterface
        public void setFullscreen(boolean full) {
            // Bridge calls arrive off the UI thread, so the window change is moved onto it.
            runOnUiThread(() -> applySystemFullscreen(full));
        }

        /**
         * @param protocol 2 = DDP RGB, anything else = DNRGB; every frame is sent on the UDP thread.
         */
        @JavascriptInterface
        public void sendUdpFrame(String ip, int port, int protocol, int timeoutSec, String rgbBase64) {
            // Blank IPs, a null payload or a missing socket drop the frame silently and never
            // reach the executor.
            if (ip == null || ip.trim().isEmpty()) return;
            if (rgbBase64 == null || udpSocket == null) return;
            final String host = ip.trim();
            udpExec.execute(() -> {
                try {
                    // Three bytes per LED. A trailing partial triple is ignored, and a payload
                    // shorter than three bytes sends nothing.
                    byte[] flat = Base64.decode(rgbBase64, Base64.DEFAULT);
                    int n = flat.length / 3;
                    if (n <= 0) return;
                    InetAddress addr = resolveHost(host);
                    // A port of zero or less falls back to 4048 for DDP and 21324 otherwise.
                    int p = port > 0 ? port : (protocol == 2 ? 4048 : 21324);
                    if (protocol == 2) {
                        int sent = 0;
                        // Example with 1000 LEDs: fragments of 480, 480 and 40 LEDs at byte
                        // offsets 0, 1440 and 2880 with lengths 1440, 1440 and 120. Only the third
                        // has the low bit of byte 0 set.
                        while (sent < n) {
                            int chunk = Math.min(MAX_DDP_LEDS, n - sent);
                            boolean last = (sent + chunk) >= n;
                            int byteOff = sent * 3;
                            int len = chunk * 3;
                            int pktLen = 10 + len;
                            byte[] pkt = new byte[pktLen];
                            pkt[0] = (byte) (0x40 | (last ? 0x01 : 0));
                            // ddpSeq is touched only inside udpExec tasks, so the single thread
                            // keeps it consistent without locking.
                            pkt[1] = (byte) (ddpSeq & 0x0F);
                            pkt[2] = 0x0B;
                            pkt[3] = 0x01;
                            // The offset is in bytes (LED index times three), big-endian across
                            // four bytes.
                            pkt[4] = (byte) ((byteOff >>> 24) & 0xFF);
                            pkt[5] = (byte) ((byteOff >>> 16) & 0xFF);
                            pkt[6] = (byte) ((byteOff >>> 8) & 0xFF);
                            pkt[7] = (byte) (byteOff & 0xFF);
                            pkt[8] = (byte) ((len >>> 8) & 0xFF);
                            pkt[9] = (byte) (len & 0xFF);
                            System.arraycopy(flat, byteOff, pkt, 10, len);
                            udpSocket.send(new DatagramPacket(pkt, pktLen, addr, p));
                            // Advances 1..15 and wraps: 15 % 15 + 1 = 1, so the low nibble is
                            // never zero.
                            ddpSeq = (ddpSeq % 15) + 1;
                            sent += chunk;
                        }
                    } else {
                        // The timeout is clamped into one byte, 1..255, so 0 becomes 1 and 300
                        // becomes 255.
                        int timeout = Math.max(1, Math.min(255, timeoutSec));
                        int chunk;
                        // Example with 1000 LEDs: packets start at LED 0, 489 and 978, with 489,
                        // 489 and 22 LEDs.
                        for (int sent = 0; sent < n; sent += chunk) {
                            chunk = Math.min(MAX_DNRGB_LEDS, n - sent);
                            int len = chunk * 3;
                            byte[] pkt = new byte[4 + len];
                            pkt[0] = 4;
                            pkt[1] = (byte) timeout;
                            // Unlike DDP, the start is an LED index, not a byte offset, in two
                            // big-endian bytes, so indexes above 65535 wrap.
                            pkt[2] = (byte) ((sent >>> 8) & 0xFF);
                            pkt[3] = (byte) (sent & 0xFF);
                            System.arraycopy(flat, sent * 3, pkt, 4, len);
                            udpSocket.send(new DatagramPacket(pkt, pkt.length, addr, p));
                        }
                    }
                } catch (Exception ignored) {
                }
            });
        }

        @JavascriptInterface
        public void releaseRealtime(String ip, int port) {
            if (ip == null || ip.trim().isEmpty() || udpSocket == null) return;
            final String host = ip.trim();
            udpExec.execute(() -> {
                try {
                    InetAddress addr = resolveHost(host);
                    // The same leading byte as a DNRGB frame with a timeout byte of zero and no
                    // pixel data.
                    byte[] pkt = new byte[]{4, 0};
                    udpSocket.send(new DatagramPacket(pkt, pkt.length, addr, port > 0 ? port : 21324));
                } catch (Exception ignored) {
                }
            });
        }

        /**
         * The method string goes straight to setRequestMethod, so an unsupported verb throws and
         * is reported as status 0.
         */
        @JavascriptInterface
        public void httpRequest(String callbackId, String method, String urlString, String body) {
            netExec.execute(() -> {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(urlString);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod(method);
                    conn.setConnectTimeout(4000);
                    conn.setReadTimeout(5000);
                    // Only POST sends a body, as UTF-8 JSON, and a null body becomes "{}".
                    if ("POST".equalsIgnoreCase(method)) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        String b = body != null ? body : "{}";
                        byte[] bytes = b.getBytes(StandardCharsets.UTF_8);
                        try (OutputStream os = conn.getOutputStream()) {
                            os.write(bytes);
                        }
                    }
                    int code = conn.getResponseCode();
                    // Error codes read the error stream, which can be null, and the body is then
                    // empty.
                    InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    StringBuilder sb = new StringBuilder();
                    if (in != null) {
                        try (BufferedReader br = new BufferedReader(
                                new InputStreamReader(in, StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = br.readLine()) != null) {
                                // readLine strips line breaks, so a multi-line body reaches the
                                // page joined into one line.
                                sb.append(line);
                            }
                        }
                    }
                    dispatchCallback(callbackId, code, sb.toString(), null);
                } catch (Exception e) {
                    // A network or parse failure reports status 0, an empty body and the exception
                    // message, which may itself be null.
                    dispatchCallback(callbackId, 0, "", e.getMessage());
                } finally {
                    // Runs on success and failure alike, so no connection outlives its request.
                    if (conn != null) conn.disconnect();
                }
            });
        }

        @JavascriptInterface
        public String startRoom() {
            // Runs synchronously on the bridge thread and hands the server's reply string straight
            // back to the page.
            return roomServer != null ? roomServer.start() : "{\"ok\":false}";
        }

        @JavascriptInterface
        public void stopRoom() {
            if (roomServer != null) roomServer.stop();
        }

        @JavascriptInterface
        public void sendRoomState(String stateJson) {
            // With no clients the state is dropped instead of being queued for later.
            if (roomServer != null && roomServer.clientCount() > 0) {
                netExec.execute(() -> roomServer.broadcastState(stateJson));
            }
        }

        /**
         * Discovery: concurrent GET /json/info on x.x.x.1–254 of the local subnet; hosts reporting "leds" are returned.
         */
        @JavascriptInterface
        public void scanLan(String callbackId) {
            netExec.execute(() -> {
                JSONArray devices = new JSONArray();
                final String prefix = findLocalWifiSubnetPrefix();
                if (prefix == null) {
                    // With no usable interface the page still gets status 200 and an empty array.
                    dispatchCallback(callbackId, 200, devices.toString(), null);
                    return;
                }
                // 254 probes on 36 threads take about eight rounds. With the 320 ms connect and
                // 450 ms read limits, a subnet with no responders finishes in roughly six seconds
                // at worst.
                ExecutorService ex = Executors.newFixedThreadPool(36);
                List<Future<JSONObject>> futures = new ArrayList<>();
                for (int i = 1; i <= 254; i++) {
                    final String baseIp = prefix + i;
                    futures.add(ex.submit(() -> {
                        HttpURLConnection c = null;
                        try {
                            URL u = new URL("http://" + baseIp + "/json/info");
                            c = (HttpURLConnection) u.openConnection();
                            c.setConnectTimeout(320);
                            c.setReadTimeout(450);
                            // Any non-200 reply, unreachable host or timeout counts as no device.
                            if (c.getResponseCode() != 200) return null;
                            StringBuilder sb = new StringBuilder();
                            try (BufferedReader br = new BufferedReader(
                                    new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                                String line;
                                while ((line = br.readLine()) != null) sb.append(line);
                            }
                            JSONObject inf = new JSONObject(sb.toString());
                            // Only hosts whose JSON has a "leds" key are kept. name and ver fall
                            // back to defaults when absent.
                            if (!inf.has("leds")) return null;
                            JSONObject row = new JSONObject();
                            row.put("ip", baseIp);
                            row.put("name", inf.optString("name", "WLED"));
                            row.put("ver", inf.optString("ver", "?"));
                            return row;
                        } catch (Exception ignored) {
                            return null;
                        } finally {
                            if (c != null) c.disconnect();
                        }
                    }));
                }
                // Futures are read in submission order, so the result array is sorted by last
                // octet whatever order the probes finish in.
                for (Future<JSONObject> fu : futures) {
                    try {
                        JSONObject row = fu.get();
                        if (row != null) devices.put(row);
                    } catch (Exception ignored) {
                    }
                }
                // All probes are finished by now, so this only releases the temporary pool's
                // threads.
                ex.shutdownNow();
                dispatchCallback(callbackId, 200, devices.toString(), null);
            });
        }
    }
}

/*
 * Stand-in for a WLED LED controller with a W x H matrix, not the device itself. Run it with
 * `java stubs/WledDevice.java [name] [W] [H] [address]` (defaults: "WLED stand-in", 16, 16, all).
 * HTTP on port 80: GET /json/info describes the matrix, POST /json/state keeps the posted JSON,
 * GET /json/state gives it back. UDP on 4048 (DDP) and 21324 (DNRGB) fills a W x H pixel buffer
 * and prints it as a text grid, '#' lit and '.' dark, each time a frame is complete.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class WledDevice {
    static final String VERSION = "0.15.0-stand-in";

    final String name;
    final int w, h;
    final byte[] pixels;
    volatile String state = "{}";

    WledDevice(String name, int w, int h) {
        this.name = name;
        this.w = w;
        this.h = h;
        this.pixels = new byte[w * h * 3];
    }

    public static void main(String[] args) throws Exception {
        WledDevice d = new WledDevice(args.length > 0 ? args[0] : "WLED stand-in",
                args.length > 1 ? Integer.parseInt(args[1]) : 16, args.length > 2 ? Integer.parseInt(args[2]) : 16);
        InetAddress addr = args.length > 3 ? InetAddress.getByName(args[3]) : null;
        HttpServer http = HttpServer.create(new InetSocketAddress(addr, 80), 0);
        http.createContext("/json/info", x -> d.reply(x, "{\"name\":\"" + d.name + "\",\"ver\":\"" + VERSION
                + "\",\"leds\":{\"count\":" + d.w * d.h + ",\"matrix\":{\"w\":" + d.w + ",\"h\":" + d.h + "}}}"));
        http.createContext("/json/state", x -> {
            if (x.getRequestMethod().equals("POST")) {
                d.state = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                d.reply(x, "{\"success\":true}");
            } else {
                d.reply(x, d.state);
            }
        });
        http.start();
        for (int port : new int[]{4048, 21324}) {
            DatagramSocket socket = new DatagramSocket(new InetSocketAddress(addr, port));
            new Thread(() -> d.listen(socket, port == 4048)).start();
        }
        System.out.println(d.name + ": " + d.w + " x " + d.h + " on " + (addr == null ? "all addresses" : addr.getHostAddress()));
    }

    void reply(HttpExchange x, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(200, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    void listen(DatagramSocket socket, boolean ddp) {
        byte[] buf = new byte[2048];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                return;
            }
            byte[] b = p.getData();
            int n = p.getLength();
            synchronized (this) {
                if (ddp && n >= 10) {
                    // DDP: byte offset in bytes 4..7 and data length in bytes 8..9, push flag in byte 0.
                    int off = ((b[4] & 0xFF) << 24) | ((b[5] & 0xFF) << 16) | ((b[6] & 0xFF) << 8) | (b[7] & 0xFF);
                    int len = Math.min((b[8] & 0xFF) << 8 | (b[9] & 0xFF), n - 10);
                    copy(b, 10, off, len);
                    if ((b[0] & 0x01) != 0) print();
                } else if (!ddp && n == 2 && b[0] == 4) {
                    System.out.println("realtime mode ended");
                } else if (!ddp && n >= 4 && b[0] == 4) {
                    // DNRGB: start LED index in bytes 2..3 after the timeout byte.
                    copy(b, 4, (((b[2] & 0xFF) << 8) | (b[3] & 0xFF)) * 3, n - 4);
                    print();
                }
            }
        }
    }

    void copy(byte[] from, int at, int offset, int len) {
        if (offset >= 0 && offset < pixels.length) {
            System.arraycopy(from, at, pixels, offset, Math.min(len, pixels.length - offset));
        }
    }

    void print() {
        StringBuilder sb = new StringBuilder();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = (y * w + x) * 3;
                sb.append((pixels[i] | pixels[i + 1] | pixels[i + 2]) != 0 ? '#' : '.');
            }
            sb.append('\n');
        }
        System.out.print(sb);
    }
}

/*
 * Stand-in for libv2ray's CoreController (the Xray core): startLoop checks the JSON config (a socks
 * inbound with listen/port, outbounds whose vless servers have an address, a port and user UUIDs),
 * serves SOCKS5 (no auth, CONNECT) on the socks inbound and relays each connection straight to its
 * target, counting its bytes as traffic of the default (first) outbound; it speaks no VLESS.
 * queryStats answers and resets a counter as the core does; stopLoop closes everything and reports
 * shutdown.
 */
package libv2ray;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket server;
    private String outboundTag = "";

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public boolean isRunning() {
        return server != null;
    }

    public synchronized void startLoop(String configContent) throws Exception {
        if (server != null) throw new IllegalStateException("core is already running");
        if (Libv2ray.assetPath == null) throw new IllegalStateException("core env is not initialized");
        JSONObject config = new JSONObject(configContent);
        JSONObject socks = null;
        JSONArray inbounds = config.getJSONArray("inbounds");
        // Only the first socks inbound is served and other inbounds are ignored, whereas Xray
        // starts every inbound.
        for (int i = 0; i < inbounds.length() && socks == null; i++) {
            if ("socks".equals(inbounds.getJSONObject(i).getString("protocol"))) socks = inbounds.getJSONObject(i);
        }
        if (socks == null) throw new IllegalArgumentException("no socks inbound");
        JSONArray outbounds = config.getJSONArray("outbounds");
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            if (!"vless".equals(outbound.getString("protocol"))) continue;
            JSONArray servers = outbound.getJSONObject("settings").getJSONArray("vnext");
            for (int j = 0; j < servers.length(); j++) {
                JSONObject server = servers.getJSONObject(j);
                if (server.getString("address").isEmpty() || server.getInt("port") < 1 || server.getInt("port") > 65535) {
                    throw new IllegalArgumentException("bad vless server " + server);
                }
                JSONArray users = server.getJSONArray("users");
                if (users.length() == 0) throw new IllegalArgumentException("vless server without users");
                for (int k = 0; k < users.length(); k++) UUID.fromString(users.getJSONObject(k).getString("id"));
            }
        }
        // Every connection is counted under the first outbound's tag, whatever the config's
        // routing rules would pick.
        outboundTag = outbounds.getJSONObject(0).optString("tag", "");
        server = new ServerSocket(socks.getInt("port"), 50, InetAddress.getByName(socks.getString("listen")));
        ServerSocket listening = server;
        Thread thread = new Thread(() -> accept(listening), "core-socks");
        thread.setDaemon(true);
        thread.start();
        handler.startup();
        handler.onEmitStatus(0, "started, socks on " + listening.getLocalSocketAddress());
    }

    public void stopLoop() throws Exception {
        ServerSocket listening;
        synchronized (this) {
            listening = server;
            server = null;
        }
        if (listening == null) return;
        listening.close();
        for (Socket socket : sockets) socket.close();
        handler.shutdown();
    }

    /** Bytes of the outbound with this tag in direction "uplink" or "downlink" since the last query. */
    public long queryStats(String tag, String direct) {
        AtomicLong counter = counters.get(tag + ">>>" + direct);
        return counter == null ? 0 : counter.getAndSet(0);
    }

    private void accept(ServerSocket listening) {
        while (!listening.isClosed()) {
            try {
                Socket client = listening.accept();
                sockets.add(client);
                new Thread(() -> serve(client), "core-socks-conn").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            in.skipBytes(in.readUnsignedByte());
            // Method 0 is chosen whatever the client offers, so a socks inbound configured with
            // password auth still asks for no password.
            out.write(new byte[] {5, 0});
            byte[] head = new byte[4];
            in.readFully(head);
            String host;
            if (head[3] == 1 || head[3] == 4) {
                byte[] address = new byte[head[3] == 1 ? 4 : 16];
                in.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
            } else {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, "US-ASCII");
            }
            int port = in.readUnsignedShort();
            // Only CONNECT is served; UDP ASSOCIATE gets reply 7 here, though Xray's socks inbound
            // answers it when UDP is enabled.
            if (head[1] != 1) {
                out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            try (Socket target = new Socket(host, port)) {
                out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                Thread up = new Thread(() -> pump(in, target, "uplink"), "core-socks-up");
                up.start();
                pump(target.getInputStream(), c, "downlink");
                up.join();
            }
        } catch (Exception ignored) {
        } finally {
            sockets.remove(client);
        }
    }

    private void pump(InputStream from, Socket to, String direct) {
        AtomicLong counter = counters.computeIfAbsent(outboundTag + ">>>" + direct, k -> new AtomicLong());
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = from.read(buffer)) > 0; ) {
                to.getOutputStream().write(buffer, 0, n);
                counter.addAndGet(n);
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }
}

// Stand-in for the ad backend server: the app strategy, real-time data, tracking and ad request
// record endpoints over HTTPS, and the real-time TCP channel with its signed frames. Answers come
// from a strategy folder (<app_id>.json and keys.properties) that is read again on every request.
//
// The key store next to this file (server key and client trust store, password changeit) was made with:
//   keytool -genkeypair -keystore keystore.p12 -storetype PKCS12 -storepass changeit -alias server
//     -keyalg RSA -keysize 2048 -validity 7300 -dname CN=api.sdk-service.example
//     -ext SAN=DNS:api.sdk-service.example,DNS:tk.sdk-service.example,DNS:da.sdk-service.example,DNS:tcp.sdk-service.example
//
// Start (from the project folder, as root for port 443):
//   java -cp target/classes:<android-all jar> server.BackendServer <strategyFolder> [--no-tcp]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {
    private static final File KEY_STORE = new File("stubs/server/keystore.p12");
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String MAC_INFO = "mmed_rt/v1/mac";
    private static final int GZIP_FROM = 1024;

    /** Every line printed so far. */
    public final List<String> lines = new CopyOnWriteArrayList<>();

    private volatile File folder;
    private HttpsServer https;
    private ExecutorService httpsThreads;
    private final List<ServerSocket> tcpListeners = new CopyOnWriteArrayList<>();
    private final List<Socket> tcpConnections = new CopyOnWriteArrayList<>();

    private BackendServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: server.BackendServer <strategyFolder> [--no-tcp]");
            System.exit(2);
        }
        boolean tcp = !Arrays.asList(args).contains("--no-tcp");
        BackendServer server = start(new File(args[0]), tcp);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    /** Starts HTTPS on 127.0.0.1:443 and, when tcp is true, one TCP listener per port in the folder. */
    public static BackendServer start(File folder, boolean tcp) throws Exception {
        BackendServer server = new BackendServer(folder);
        server.startHttps();
        if (tcp) {
            for (int port : tcpPorts(folder)) {
                server.startTcp(port);
            }
        }
        return server;
    }

    public void setFolder(File folder) {
        this.folder = folder;
    }

    public void stopTcp() {
        for (ServerSocket listener : tcpListeners) {
            closeQuietly(listener);
        }
        for (Socket socket : tcpConnections) {
            closeQuietly(socket);
        }
        tcpListeners.clear();
        tcpConnections.clear();
    }

    public void stop() {
        stopTcp();
        https.stop(0);
        httpsThreads.shutdownNow();
    }

    private void print(String line) {
        lines.add(line);
        System.out.println(line);
        System.out.flush();
    }

    // ---- strategy folder ----

    /** The app's strategy file, or null when the folder has none for this app id. */
    private JSONObject loadApp(String appId) throws IOException, JSONException {
        File file = new File(folder, appId + ".json");
        return file.isFile() ? new JSONObject(Files.readString(file.toPath())) : null;
    }

    private String loadKey(String appId) throws IOException {
        Properties keys = new Properties();
        File file = new File(folder, "keys.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                keys.load(in);
            }
        }
        return keys.getProperty(appId);
    }

    private static Set<Integer> tcpPorts(File folder) throws IOException, JSONException {
        Set<Integer> ports = new TreeSet<>();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : files == null ? new File[0] : files) {
            JSONObject tcpCfg = new JSONObject(Files.readString(file.toPath())).optJSONObject("tcp_cfg");
            String addr = tcpCfg == null ? "" : tcpCfg.optString("tcp_addr");
            if (addr.contains(":")) {
                ports.add(Integer.parseInt(addr.substring(addr.lastIndexOf(':') + 1)));
            }
        }
        return ports;
    }

    /** The real-time data of one type, cut from the app's strategy. */
    private static JSONObject rtData(JSONObject app, String type, String placementIds, String formats)
            throws JSONException {
        JSONObject data = new JSONObject();
        JSONObject appSt = app.optJSONObject("app_st");
        if (type.equals("app") || type.equals("none")) {
            data.put("app_st", appSt);
            data.put("tcp_cfg", app.optJSONObject("tcp_cfg"));
        } else if (type.equals("placement")) {
            Set<String> ids = split(placementIds);
            JSONArray all = app.optJSONArray("pls");
            JSONArray pls = new JSONArray();
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject pl = all.getJSONObject(i);
                if (ids == null || ids.contains(pl.optString("pl_id"))) {
                    pls.put(pl);
                }
            }
            data.put("pls", pls);
        } else if (type.equals("smart_cache")) {
            Set<String> keys = split(formats);
            JSONObject all = appSt == null ? null : appSt.optJSONObject("smart_cache_cfg");
            JSONObject cfg = new JSONObject();
            if (all != null) {
                for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (keys == null || keys.contains(key)) {
                        cfg.put(key, all.get(key));
                    }
                }
            }
            data.put("app_st", new JSONObject().put("smart_cache_cfg", cfg));
        }
        return data;
    }

    /** The comma-separated values, or null when none are given. */
    private static Set<String> split(String list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        Set<String> values = new HashSet<>();
        for (String value : list.split(",")) {
            values.add(value.trim());
        }
        return values;
    }

    private static String filters(String placementIds, String formats) {
        String text = "";
        if (placementIds != null && !placementIds.isEmpty()) {
            text += " placement_ids=" + placementIds;
        }
        if (formats != null && !formats.isEmpty()) {
            text += " formats=" + formats;
        }
        return text;
    }

    // ---- HTTPS ----

    private void startHttps() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        httpsThreads = Executors.newCachedThreadPool();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(httpsThreads);
        https.createContext("/", this::handle);
        https.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject answer = null;
            if (exchange.getRequestMethod().equals("POST")) {
                JSONObject body = new JSONObject(readBody(exchange));
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                answer = answerHttps(path, body, query);
            }
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            String acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            if (acceptEncoding != null && acceptEncoding.contains("gzip")) {
                bytes = gzip(bytes);
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    /** The answer to one HTTPS request, or null for an unknown path. */
    private JSONObject answerHttps(String path, JSONObject body, Map<String, String> query)
            throws IOException, JSONException {
        String appId = body.optString("app_id");
        switch (path) {
            case "/v2/open/mmed_app": {
                JSONObject app = loadApp(appId);
                JSONObject answer = app == null ? unknownApp(appId) : ok(app);
                print("[app] https app_id=" + appId + " code=" + answer.getInt("code"));
                return answer;
            }
            case "/v2/open/mmed_rt": {
                String type = query.getOrDefault("type", "");
                String placementIds = query.get("placement_ids");
                String formats = query.get("formats");
                print("[rt] https type=" + type + " app_id=" + appId + filters(placementIds, formats));
                JSONObject app = loadApp(appId);
                return app == null ? unknownApp(appId) : ok(rtData(app, type, placementIds, formats));
            }
            case "/v2/open/mmed_tk": {
                JSONArray events = body.optJSONArray("events");
                for (int i = 0; events != null && i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    print("[tk] type=" + event.opt("tk_type") + " " + event);
                }
                return ok(null);
            }
            case "/v2/open/mmed_da": {
                JSONArray requests = body.optJSONArray("requests");
                for (int i = 0; requests != null && i < requests.length(); i++) {
                    print("[da] " + requests.getJSONObject(i));
                }
                return ok(null);
            }
            default:
                return null;
        }
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("code", 0).put("msg", "ok").put("data", data);
    }

    private static JSONObject unknownApp(String appId) throws JSONException {
        return new JSONObject().put("code", 1).put("msg", "unknown app id: " + appId);
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        String contentEncoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if (contentEncoding != null && contentEncoding.contains("gzip")) {
            in = new GZIPInputStream(in);
        }
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    // ---- TCP ----

    private void startTcp(int port) throws IOException {
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        tcpListeners.add(listener);
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = listener.accept();
                    tcpConnections.add(socket);
                    daemon(() -> serve(socket));
                }
            } catch (IOException e) {
                // the listener was closed
            }
        });
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "backend-tcp");
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers frame after frame until the client closes the connection. */
    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            int type;
            while ((type = in.read()) != -1) {
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                if (type == 1) {
                    print("[tcp] heartbeat");
                    writeFrame(out, 1, new byte[0]);
                    continue;
                }
                if (type == 3) {
                    body = gunzip(body);
                }
                JSONObject answer = answerTcp(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
                if (bytes.length >= GZIP_FROM) {
                    writeFrame(out, 3, gzip(bytes));
                } else {
                    writeFrame(out, 2, bytes);
                }
            }
        } catch (IOException | JSONException | GeneralSecurityException e) {
            // the connection ends
        } finally {
            tcpConnections.remove(socket);
        }
    }

    private static void writeFrame(DataOutputStream out, int type, byte[] body) throws IOException {
        out.writeByte(type);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    private JSONObject answerTcp(JSONObject request) throws IOException, JSONException, GeneralSecurityException {
        JSONObject h = request.optJSONObject("h");
        JSONObject q = request.optJSONObject("q");
        h = h == null ? new JSONObject() : h;
        q = q == null ? new JSONObject() : q;
        String appId = h.optString("app_id");
        String traceId = h.optString("traceid");

        String appKey = loadKey(appId);
        byte[] key = appKey == null ? null : hkdf(appId.getBytes(StandardCharsets.UTF_8),
                appKey.getBytes(StandardCharsets.UTF_8));
        String expected = key == null ? null
                : hmacHex(key, canonical(h) + canonical(request.opt("q")) + canonical(request.opt("b")));
        if (expected == null || !expected.equals(request.optString("mac", null))) {
            print("[tcp] bad mac app_id=" + appId + " traceid=" + traceId);
            return new JSONObject().put("code", 2).put("msg", "bad mac");
        }

        String path = h.optString("path");
        JSONObject app = loadApp(appId);
        int code = app == null ? 1 : 0;
        String msg = app == null ? "unknown app id: " + appId : "ok";
        JSONObject data = new JSONObject();
        if (path.equals("/v2/open/mmed_app")) {
            print("[tcp] app_strategy app_id=" + appId + " traceid=" + traceId);
            if (app != null) {
                data = app;
            }
        } else if (path.equals("/v2/open/mmed_rt")) {
            String type = q.optString("type");
            String placementIds = q.optString("placement_ids", null);
            String formats = q.optString("formats", null);
            print("[tcp] rt type=" + type + " app_id=" + appId + " traceid=" + traceId
                    + filters(placementIds, formats));
            if (app != null) {
                data = rtData(app, type, placementIds, formats);
            }
        } else {
            print("[tcp] unknown path=" + path + " app_id=" + appId + " traceid=" + traceId);
            code = 1;
            msg = "unknown path: " + path;
        }

        JSONObject answerH = new JSONObject().put("traceid", h.opt("traceid"));
        return new JSONObject().put("h", answerH).put("code", code).put("msg", msg).put("data", data)
                .put("mac", hmacHex(key, canonical(answerH) + code + canonical(data)));
    }

    // ---- signing: HKDF-SHA256, HMAC-SHA256 and the canonical JSON form ----

    /** RFC 5869 with one expand block, which gives the 32-byte key. */
    static byte[] hkdf(byte[] salt, byte[] ikm) throws GeneralSecurityException {
        byte[] prk = hmac(salt, ikm);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(MAC_INFO.getBytes(StandardCharsets.UTF_8));
        mac.update((byte) 1);
        return mac.doFinal();
    }

    static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    static String hmacHex(byte[] key, String text) throws GeneralSecurityException {
        return HexFormat.of().formatHex(hmac(key, text.getBytes(StandardCharsets.UTF_8)));
    }

    static String canonical(Object value) {
        StringBuilder out = new StringBuilder();
        writeCanonical(out, value);
        return out.toString();
    }

    private static void writeCanonical(StringBuilder out, Object value) {
        if (value == null || value == JSONObject.NULL) {
            out.append("null");
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            object.keys().forEachRemaining(keys::add);
            keys.sort((a, b) -> Arrays.compare(a.codePoints().toArray(), b.codePoints().toArray()));
            out.append('{');
            for (int i = 0; i < keys.size(); i++) {
                out.append(i == 0 ? "" : ",");
                writeString(out, keys.get(i));
                out.append(':');
                writeCanonical(out, object.opt(keys.get(i)));
            }
            out.append('}');
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            out.append('[');
            for (int i = 0; i < array.length(); i++) {
                out.append(i == 0 ? "" : ",");
                writeCanonical(out, array.opt(i));
            }
            out.append(']');
        } else if (value instanceof String) {
            writeString(out, (String) value);
        } else if (value instanceof Double) {
            double d = (Double) value;
            out.append(d == Math.rint(d) && !Double.isInfinite(d) ? Long.toString((long) d) : Double.toString(d));
        } else {
            out.append(value);
        }
    }

    private static void writeString(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }

    // ---- gzip and closing ----

    private static byte[] gzip(byte[] bytes) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(buffer)) {
            out.write(bytes);
        }
        return buffer.toByteArray();
    }

    private static byte[] gunzip(byte[] bytes) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return in.readAllBytes();
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }
}

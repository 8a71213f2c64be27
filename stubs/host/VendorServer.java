/*
 * Fakes the vendor endpoints: the accept loop hands each connection to serve, which parses one
 * request and dispatches it by path suffix to handlers that answer from the values set by offer,
 * failStatistics and noRanges, and record what arrived in lists that callers read back.
 */
package host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Stands in for the vendor's HTTP server: the upgrade check, the APK download (with Range), the upgrade
 * result and the statistics report. Runs reach it as the JVM's HTTP proxy (http.proxyHost/http.proxyPort),
 * so requests come with absolute URIs and are matched on the path only. Like a real server it takes
 * query strings with raw (unencoded) UTF-8 bytes. One request per connection.
 */
public class VendorServer {
    private static final String CHECK_PATH = "/upgradeauto/upinfo";
    private static final String RESULT_PATH = "/upgradeauto/upresult";
    private static final String STATISTICS_PATH = "/hiCarStatistics/hiCarUseStatistics";
    private static final String APK_PATH = "/apk/";

    private final ServerSocket mSocket;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    private volatile int mFlag;
    private volatile String mVersion;
    private volatile String mDescribe;
    private volatile boolean mForce;
    private volatile byte[] mApk;
    private volatile boolean mFailStatistics;
    private volatile boolean mNoRanges;
    private volatile Map<String, String> mLastCheckHeaders;

    private final List<Map<String, String>> mChecks = new CopyOnWriteArrayList<>();
    private final List<String> mRanges = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> mResults = new CopyOnWriteArrayList<>();
    private final List<JSONObject> mStatistics = new CopyOnWriteArrayList<>();

    private VendorServer() throws IOException {
        mSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    /**
     * Starts on a free loopback port and makes it the JVM's HTTP proxy.
     */
    public static VendorServer start() throws IOException {
        final VendorServer server = new VendorServer();
        server.mExecutor.execute(server::acceptLoop);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /**
     * Stops the server and clears the proxy setting.
     */
    public void stop() {
        try {
            mSocket.close();
        } catch (IOException ignore) {
        }
        mExecutor.shutdownNow();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    public int port() {
        return mSocket.getLocalPort();
    }

    /**
     * The version the check offers: only to an app whose version code is below flag.
     */
    public void offer(int flag, String version, String describe, boolean force, byte[] apk) {
        mFlag = flag;
        mVersion = version;
        mDescribe = describe;
        mForce = force;
        mApk = apk;
    }

    /** Makes the statistics endpoint answer HTTP 500 (and keep nothing). */
    public void failStatistics(boolean fail) {
        mFailStatistics = fail;
    }

    /** Makes the APK download act as a server without range support: 200, the whole file, no range headers. */
    public void noRanges(boolean noRanges) {
        mNoRanges = noRanges;
    }

    /** Params of each upgrade check received. */
    public List<Map<String, String>> checks() {
        return mChecks;
    }

    /** Headers (lower-case names) of the last upgrade check. */
    public Map<String, String> lastCheckHeaders() {
        return mLastCheckHeaders;
    }

    /** Range header of each APK request ("" when it had none). */
    public List<String> ranges() {
        return mRanges;
    }

    /** Params of each upgrade result received. */
    public List<Map<String, String>> results() {
        return mResults;
    }

    /** Entries decoded from the statistics reports' list param. */
    public List<JSONObject> statistics() {
        return mStatistics;
    }

    private void acceptLoop() {
        while (!mSocket.isClosed()) {
            try {
                final Socket socket = mSocket.accept();
                mExecutor.execute(() -> serve(socket));
            } catch (Exception e) {
                return;
            }
        }
    }

    /** One parsed request. */
    private static class Exchange {
        String path;
        String query;
        Map<String, String> headers = new LinkedHashMap<>();
        byte[] body;
        OutputStream out;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            Exchange ex = new Exchange();
            ex.out = s.getOutputStream();
            String[] requestLine = readLine(in).split(" ");
            String target = requestLine[1];
            // absolute URI from a proxy client: keep the path and query
            if (target.startsWith("http://")) {
                int slash = target.indexOf('/', "http://".length());
                target = slash < 0 ? "/" : target.substring(slash);
            }
            int q = target.indexOf('?');
            ex.path = q < 0 ? target : target.substring(0, q);
            ex.query = q < 0 ? null : target.substring(q + 1);
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                ex.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            String length = ex.headers.get("content-length");
            // The body is read only by Content-Length, so a chunked request, which an HTTP/1.1
            // server must accept, reaches the handlers with an empty body here.
            ex.body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
            try {
                handle(ex);
            } catch (Exception e) {
                send(ex, 500, String.valueOf(e));
            }
        } catch (Exception ignore) {
            // the client went away
        }
    }

    private void handle(Exchange ex) throws Exception {
        if (ex.path.endsWith(CHECK_PATH)) {
            check(ex);
        } else if (ex.path.endsWith(RESULT_PATH)) {
            mResults.add(params(ex));
            send(ex, 200, "{\"code\":\"0\"}");
        } else if (ex.path.endsWith(STATISTICS_PATH)) {
            statistics(ex);
        } else if (ex.path.startsWith(APK_PATH) && mApk != null) {
            apk(ex);
        } else {
            send(ex, 404, "");
        }
    }

    private void check(Exchange ex) throws Exception {
        Map<String, String> params = params(ex);
        mChecks.add(params);
        mLastCheckHeaders = ex.headers;

        JSONObject json = new JSONObject().put("code", "0").put("msg", "success");
        int appFlag = Integer.parseInt(params.get("flag"));
        if (mApk != null && mFlag > appFlag) {
            json.put("data", new JSONObject()
                    .put("path", "http://" + ex.headers.get("host") + APK_PATH + mVersion + ".apk")
                    .put("name", "app")
                    .put("packageName", "")
                    .put("version", mVersion)
                    .put("flag", String.valueOf(mFlag))
                    .put("title", mVersion)
                    .put("describe", mDescribe)
                    .put("key", "")
                    .put("appId", "app-" + mFlag)
                    .put("force", mForce ? "1" : "0"));
        }
        send(ex, 200, json.toString());
    }

    private void apk(Exchange ex) throws IOException {
        byte[] apk = mApk;
        String range = ex.headers.get("range");
        mRanges.add(range == null ? "" : range);
        if (mNoRanges) {
            respond(ex, 200, "Content-Type: application/vnd.android.package-archive\r\n", apk, 0);
            return;
        }
        String head = "Accept-Ranges: bytes\r\nContent-Type: application/vnd.android.package-archive\r\n";
        int from = 0;
        int code = 200;
        if (range != null && range.startsWith("bytes=")) {
            // Only the first number of the range is used, unlike HTTP ranges: bytes=0-99 still
            // gets bytes 0 to the end of the file, and a suffix range such as bytes=-500, which
            // means the last 500 bytes, is served from byte 0.
            String first = range.substring("bytes=".length(), range.indexOf('-'));
            from = first.isEmpty() ? 0 : Integer.parseInt(first);
            if (from >= apk.length) {
                respond(ex, 416, head + "Content-Range: bytes */" + apk.length + "\r\n", new byte[0], 0);
                return;
            }
            code = 206;
            head += "Content-Range: bytes " + from + "-" + (apk.length - 1) + "/" + apk.length + "\r\n";
        }
        respond(ex, code, head, apk, from);
    }

    private void statistics(Exchange ex) throws Exception {
        Map<String, String> params = params(ex);
        if (mFailStatistics) {
            send(ex, 500, "{\"code\":\"500\"}");
            return;
        }
        byte[] zipped = Base64.getMimeDecoder().decode(params.get("list"));
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            JSONArray list = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                mStatistics.add(list.getJSONObject(i));
            }
        }
        send(ex, 200, "{\"code\":\"0\"}");
    }

    /**
     * Params from the query string and the body (form-encoded or a JSON object).
     */
    private static Map<String, String> params(Exchange ex) throws JSONException {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(ex.query, params);
        String body = new String(ex.body, StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            JSONObject json = new JSONObject(body);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                params.put(key, json.getString(key));
            }
        } else {
            parseForm(body, params);
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** A header line, its bytes read as UTF-8. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') line.write(b);
        }
        if (b == -1 && line.size() == 0) throw new IOException("closed");
        return line.toString(StandardCharsets.UTF_8);
    }

    private static void send(Exchange ex, int code, String body) throws IOException {
        respond(ex, code, "Content-Type: application/json; charset=UTF-8\r\n", body.getBytes(StandardCharsets.UTF_8), 0);
    }

    private static void respond(Exchange ex, int code, String headers, byte[] body, int from) throws IOException {
        String head = "HTTP/1.1 " + code + (code < 300 ? " OK" : " Error") + "\r\n" + headers
                + "Content-Length: " + (body.length - from) + "\r\nConnection: close\r\n\r\n";
        ex.out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        ex.out.write(body, from, body.length - from);
        ex.out.flush();
    }
}

// Stand-in for the app's storage server (stubs/server), for tests and tries: an HTTPS server on 127.0.0.1
// that answers the REST calls the app makes under all its host names. Start: main, or ensureStarted() from tests.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    private static HttpsServer server;
    private static Api api;

    private StubServer() { }

    /** Starts the server once; returns at once if this or another class loader or process holds the port. */
    public static synchronized void ensureStarted() {
        try {
            start(true);
        } catch (BindException e) {
            // already served on this port
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in storage server did not start: " + e, e);
        }
    }

    public static void main(String[] args) throws Exception {
        try {
            start(false);
        } catch (BindException e) {
            System.err.println("Port " + port() + " on 127.0.0.1 is in use already: " + e.getMessage());
            System.exit(1);
        }
        System.out.println("Stand-in storage server listening on https://127.0.0.1:" + port());
        System.out.println("Seeded login: user name demo, password Demo12345! (e-mail demo@example.com)");
    }

    static int port() { return Integer.getInteger("stubserver.port", 443); }

    /** A daemon server (for tests) does not keep the JVM alive; its dispatcher thread inherits that from the starting thread. */
    private static void start(boolean daemon) throws Exception {
        if (server != null) return;
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port()), 64);
        try {
            char[] password = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore", "target/stub-server/keystore.p12"))) {
                ks.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            api = new Api();
            s.createContext("/", StubServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            Thread starter = new Thread(s::start, "stub-server-start");
            starter.setDaemon(daemon);
            starter.start();
            starter.join();
            server = s;
        } catch (Exception e) {
            s.stop(0);
            throw e;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            res = api.dispatch(new Req(ex));
        } catch (Fail f) {
            res = Res.json(f.status, message(f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.json(500, message(String.valueOf(e)));
        }
        Headers h = ex.getResponseHeaders();
        if (res.type != null) h.set("Content-Type", res.type);
        for (Map.Entry<String, String> e : res.headers.entrySet()) h.set(e.getKey(), e.getValue());
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }

    static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Req {
        final String method, path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Headers headers;
        final byte[] body;
        List<String> params = new ArrayList<>();
        Store.User user;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String p = ex.getRequestURI().getPath();
            path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
            headers = ex.getRequestHeaders();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null)
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int i = pair.indexOf('=');
                    query.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
                }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            body = out.toByteArray();
        }

        String p(int i) { return params.get(i); }

        String header(String name) { return headers.getFirst(name); }

        JsonElement jsonBody() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            try {
                return s.isEmpty() ? new JsonObject() : JsonParser.parseString(s);
            } catch (RuntimeException e) {
                throw new Fail(400, "The body is no JSON");
            }
        }

        JsonObject json() {
            JsonElement e = jsonBody();
            if (!e.isJsonObject()) throw new Fail(400, "A JSON object is expected");
            return e.getAsJsonObject();
        }

        Map<String, String> form() {
            Map<String, String> m = new LinkedHashMap<>();
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) m.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
            }
            return m;
        }

        /** Multipart parts by name, split at the boundary only: a part's own Content-Length is not trusted. */
        Map<String, Part> multipart() {
            String type = header("Content-Type");
            Matcher m = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (m == null || !m.find()) throw new Fail(400, "A multipart body is expected");
            byte[] first = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] next = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            Map<String, Part> parts = new LinkedHashMap<>();
            int pos = indexOf(body, first, 0);
            int delim = first.length;
            while (pos >= 0) {
                int start = pos + delim;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
                int end = indexOf(body, next, start);
                int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (head < 0 || (end >= 0 && head > end)) break;
                String h = new String(body, start, head - start, StandardCharsets.UTF_8);
                Part part = new Part();
                part.name = attr(h, "name");
                part.filename = attr(h, "filename");
                int stop = end < 0 ? body.length : end;
                part.data = java.util.Arrays.copyOfRange(body, Math.min(head + 4, stop), stop);
                if (part.name != null) parts.put(part.name, part);
                pos = end;
                delim = next.length;
            }
            return parts;
        }

        private static String attr(String headers, String key) {
            Matcher m = Pattern.compile("(?i)(?<![a-z])" + key + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pat, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
                for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
                return i;
            }
            return -1;
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return s;
            }
        }
    }

    static final class Part {
        String name, filename;
        byte[] data;
    }

    static final class Res {
        int status = 200;
        String type;
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();

        static Res json(int status, JsonElement e) {
            return bytes(status, "application/json;charset=UTF-8", e.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Res text(int status, String s) {
            return bytes(status, "text/plain;charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Res bytes(int status, String type, byte[] body) {
            Res r = new Res();
            r.status = status;
            r.type = type;
            r.body = body;
            return r;
        }

        static Res redirect(String location) {
            Res r = new Res();
            r.status = 302;
            r.headers.put("Location", location);
            return r;
        }
    }

    interface Handler { Object run(Req r) throws Exception; }

    /** Routes "/rest/folders/{id}/items" style paths to handlers; the {..} parts go to Req.params. */
    static final class Router {
        private static final class Route {
            String method;
            Pattern pattern;
            boolean auth;
            Handler handler;
        }

        private final List<Route> routes = new ArrayList<>();

        void add(String method, String path, boolean auth, Handler h) {
            Route r = new Route();
            r.method = method;
            r.pattern = Pattern.compile(path.replaceAll("\\{[a-z]+}", "([^/]+)"));
            r.auth = auth;
            r.handler = h;
            routes.add(r);
        }

        Route find(Req req) {
            boolean pathKnown = false;
            for (Route r : routes) {
                Matcher m = r.pattern.matcher(req.path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (!r.method.equals(req.method)) continue;
                for (int i = 1; i <= m.groupCount(); i++) req.params.add(m.group(i));
                return r;
            }
            throw new Fail(pathKnown ? 405 : 404, pathKnown ? "Method not allowed" : "Not found");
        }

        Object run(Req req, Store store) throws Exception {
            Route r = find(req);
            if (r.auth) {
                String auth = req.header("Authorization");
                if (auth != null && auth.regionMatches(true, 0, "bearer ", 0, 7)) req.user = store.byToken(auth.substring(7).trim(), false);
                if (req.user == null) throw new Fail(401, "Not logged in or the token has expired");
            }
            return r.handler.run(req);
        }
    }
}

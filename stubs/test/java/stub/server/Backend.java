/*
 * Stand-in for the operator's back-end servers that the app talks to: the customer-records API
 * (OMR, https://portal.example/api/api/external/<cmd>), the SmartVAS form API with its logging and
 * version check (https://vas.example:12001/android_45.php), the maps API (same path on
 * maps-api.example and api.example), the MNP porting portal (https://mnp-api.example/MNPWebPortal/
 * api/<cmd>) and the SharePoint Copy.asmx consent upload (https://ecm.example/sites/.../_vti_bin/
 * Copy.asmx, NTLM). One HTTPS server on a loopback address (the one the build's hosts file names), ports 443 and 12001, answers every command from
 * the data file stubs/data/backend.json and keeps what the save commands change until reset().
 * Requests are routed by port, path and "cmd", whatever the host name (the app also writes
 * service.example and mnp.example).
 *
 * For tests: start() (once per JVM, idempotent), reset() (reload the data, forget what was
 * recorded), lastOtp(msisdn) (the last one-time code sent to a number by SMS), recorded(what) (what
 * the commands recorded, oldest first: "login", "sms", "log", "consentDTN",
 * "migrateToDTN", "saveChngCardP", "package/save/additional", "upload", "savePortIn", "getIdCard",
 * "checkPre2Post", "swapTopUp", "swapRedeem", "swap", "applyOfferPackage", "discountRedeemConsent",
 * "applyDiscountOfferPackage", "newDeviceRedeemConsent", "booking") and data() (the live data; a
 * run may change it, reset() reloads the file).
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {
    static final String JSON = "application/json; charset=utf-8";
    private static final String HUB = "stub.server.handler";
    static Store store;
    private static boolean started;

    private Backend() {
    }

    /**
     * Binds 127.0.0.1:443 and 127.0.0.1:12001 once per JVM. A Robolectric sandbox (class loader) that
     * calls start() or reset() later takes the requests over, with its own data and records.
     */
    public static synchronized void start() {
        if (!started) {
            store = new Store(load());
            if (!(System.getProperties().get(HUB) instanceof Consumer)) bind();
            started = true;
        }
        serveHere();
    }

    /** The loopback address that the build's hosts file gives the app's host names. */
    private static InetAddress address() throws IOException {
        String hosts = System.getProperty("stub.dir") + "/hosts";
        return InetAddress.getByName(Files.readAllLines(Paths.get(hosts)).get(0).split(" ")[0]);
    }

    /** Reloads the data file and forgets the codes sent and everything recorded (sign-in tokens stay valid). */
    public static synchronized void reset() {
        store = new Store(load());
        serveHere();
    }

    /** Requests go to the class loader that last started or reset the stand-in. */
    private static void serveHere() {
        Consumer<HttpExchange> serve = Backend::serve;
        System.getProperties().put(HUB, serve);
    }

    @SuppressWarnings("unchecked")
    private static void bind() {
        try {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stub.dir") + "/server.p12")) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-backend");
                t.setDaemon(true);
                return t;
            });
            for (int port : new int[]{443, 12001}) {
                HttpsServer server = null;
                // Another process holding the port (a second test run on this machine) gets 3 minutes.
                for (int wait = 0; server == null; wait++) {
                    try {
                        server = HttpsServer.create(new InetSocketAddress(address(), port), 50);
                    } catch (BindException e) {
                        if (wait == 180) throw e;
                        if (wait == 0) System.err.println("back-end stand-in: waiting for port " + port);
                        Thread.sleep(1000);
                    }
                }
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.createContext("/", ex -> ((Consumer<HttpExchange>) System.getProperties().get(HUB)).accept(ex));
                server.setExecutor(pool);
                // The dispatcher thread takes the daemon flag of the thread that starts it.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
            }
        } catch (Exception e) {
            throw new IllegalStateException("back-end stand-in cannot start", e);
        }
    }

    /** The last one-time code sent to this number (either number form), or null. */
    public static synchronized String lastOtp(String msisdn) {
        return store.otps.get(msisdn(msisdn));
    }

    /** What the commands recorded under this name, oldest first. */
    public static synchronized List<JSONObject> recorded(String what) {
        List<JSONObject> list = store.recorded.get(what);
        return list == null ? Collections.<JSONObject>emptyList() : new ArrayList<>(list);
    }

    /** The live data the server answers from. */
    public static synchronized JSONObject data() {
        return store.data;
    }

    private static JSONObject load() {
        try {
            String path = System.getProperty("stub.data", "stubs/data/backend.json");
            return parse(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("back-end stand-in data", e);
        }
    }

    private static void serve(HttpExchange ex) {
        Req r = null;
        try {
            r = new Req(ex);
            String p = r.path;
            synchronized (Backend.class) {
                if (ex.getLocalAddress().getPort() == 12001 && p.endsWith("/android_45.php")) {
                    if ("maps".equals(r.form().get("cmd"))) Maps.handle(r);
                    else SmartVas.handle(r);
                } else if (p.startsWith(Omr.PATH)) {
                    Omr.handle(r);
                } else if (p.startsWith(Mnp.PATH)) {
                    Mnp.handle(r);
                } else if (p.endsWith(SharePointEndpoint.PATH)) {
                    SharePointEndpoint.handle(r);
                } else {
                    r.send(404, "text/plain", "no service at " + p);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            if (r != null && !r.sent) {
                try {
                    r.send(500, "text/plain", String.valueOf(t));
                } catch (IOException ignored) {
                }
            }
        } finally {
            ex.close();
        }
    }

    /** A number in 66 form: "0812345678" and "66812345678" both give "66812345678". */
    static String msisdn(String in) {
        String m = in == null ? "" : in.replaceAll("[^0-9]", "");
        return m.startsWith("0") ? "66" + m.substring(1) : m;
    }

    /** A number in local form: "66812345678" gives "0812345678". */
    static String local(String msisdn) {
        return msisdn.startsWith("66") ? "0" + msisdn.substring(2) : msisdn;
    }

    static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not JSON: " + e.getMessage());
        }
    }

    /** An object from key, value pairs. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    static JSONArray array(JSONObject o, String key) {
        JSONArray a = o == null ? null : o.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    /** The first object of the array whose field equals value, or null. */
    static JSONObject find(JSONArray a, String field, String value) {
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.optString(field).equals(value)) return o;
        }
        return null;
    }

    static boolean contains(JSONArray a, String value) {
        for (int i = 0; i < a.length(); i++) if (a.optString(i).equals(value)) return true;
        return false;
    }

    /** A failed command: the HTTP status and the body that goes with it. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String body;

        Fail(int status, String body) {
            super(body);
            this.status = status;
            this.body = body;
        }
    }

    /** One request: its parts read once, and the reply. */
    static final class Req {
        final HttpExchange ex;
        final String method, path;
        final byte[] body;
        boolean sent;
        private Map<String, String> form;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JSONObject json() {
            return body.length == 0 ? new JSONObject() : parse(text());
        }

        Map<String, String> query() {
            return decode(ex.getRequestURI().getRawQuery());
        }

        /** The query's fields, then the form body's, which win. */
        Map<String, String> form() {
            if (form == null) {
                form = query();
                form.putAll(decode(text()));
            }
            return form;
        }

        static Map<String, String> decode(String s) {
            Map<String, String> m = new LinkedHashMap<>();
            if (s == null || s.isEmpty()) return m;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
            return m;
        }

        void send(int status, String type, String text, String... headers) throws IOException {
            byte[] out = text.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            for (int i = 0; i + 1 < headers.length; i += 2) ex.getResponseHeaders().add(headers[i], headers[i + 1]);
            sent = true;
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) ex.getResponseBody().write(out);
        }
    }
}

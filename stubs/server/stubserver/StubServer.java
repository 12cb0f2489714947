// Stand-in of the social network's server: starts the HTTP and HTTPS servers and routes requests.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server the app talks to in place of the real one: the method API (/method/<name>), the
 * OAuth token endpoint and login pages, the long poll (also over TLS, since the client builds
 * https:// URLs for it), the upload servers, the files answers link to, and the update check.
 * Start it with StubServer.start(0) inside a test, or from a shell with main.
 */
public final class StubServer {
    private final Store store;
    private final Registry registry;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;
    private String url;

    private StubServer(Store store) {
        this.store = store;
        this.registry = new Registry(this);
    }

    /** Starts on 127.0.0.1:port (0 picks a free port), plus TLS on another free port. */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(Store.load());
        s.registerDomains();
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        s.http.createContext("/", s::handle);
        s.http.setExecutor(s.executor);
        s.http.start();
        s.url = "http://127.0.0.1:" + s.http.getAddress().getPort();
        s.store.baseUrl = s.url;
        s.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
        s.https.setHttpsConfigurator(new HttpsConfigurator(Tls.get().serverContext));
        s.https.createContext("/", s::handle);
        s.https.setExecutor(s.executor);
        s.https.start();
        return s;
    }

    /** Usage: java -cp <classes>:<android-all.jar> stubserver.StubServer [port] */
    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.url());
        System.out.println("tls " + s.tlsUrl() + " truststore " + s.trustStorePath() + " (password " + Tls.PASSWORD + ")");
        System.out.flush();
        Thread.currentThread().join();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
    }

    /** http://127.0.0.1:<port> */
    public String url() {
        return url;
    }

    /** https://127.0.0.1:<tls port>: the same routes over TLS. */
    public String tlsUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    public Store store() {
        return store;
    }

    public Registry registry() {
        return registry;
    }

    /** A client context that trusts this server's self-signed certificate (and nothing else). */
    public SSLContext sslContext() {
        return Tls.get().clientContext;
    }

    /** A PKCS12 trust store holding the certificate; its password is "changeit". */
    public String trustStorePath() {
        return Tls.get().trustStore.getAbsolutePath();
    }

    /** The host, port and path the long poll's "server" value names (the client adds https://). */
    String longPollServer() {
        return "127.0.0.1:" + https.getAddress().getPort() + "/im";
    }

    // ------------------------------------------------------------------ domains

    /**
     * Every class of package stubserver with a static register(Registry) is a domain of methods;
     * all are found here, so a new domain is one new file.
     */
    private void registerDomains() {
        for (String name : domainClassNames()) {
            try {
                Class<?> c = Class.forName("stubserver." + name, true, StubServer.class.getClassLoader());
                java.lang.reflect.Method m = c.getDeclaredMethod("register", Registry.class);
                if (!Modifier.isStatic(m.getModifiers()))
                    continue;
                m.setAccessible(true);
                m.invoke(null, registry);
            } catch (NoSuchMethodException | ClassNotFoundException e) {
                // not a domain
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("domain " + name + " failed to register", e);
            }
        }
    }

    private static List<String> domainClassNames() {
        List<String> out = new ArrayList<>();
        try {
            URL u = StubServer.class.getResource("StubServer.class");
            if (u != null && u.getProtocol().equals("file")) {
                File dir = new File(u.toURI()).getParentFile();
                String[] list = dir.list();
                if (list != null)
                    for (String n : list)
                        if (n.endsWith(".class") && !n.contains("$"))
                            out.add(n.substring(0, n.length() - 6));
            } else if (u != null && u.getProtocol().equals("jar")) {
                String p = u.getPath();
                String jar = URLDecoder.decode(p.substring("file:".length(), p.indexOf('!')), "UTF-8");
                try (JarFile jf = new JarFile(jar)) {
                    Enumeration<JarEntry> en = jf.entries();
                    while (en.hasMoreElements()) {
                        String n = en.nextElement().getName();
                        if (n.startsWith("stubserver/") && n.endsWith(".class") && !n.contains("$") && n.indexOf('/', 11) < 0)
                            out.add(n.substring(11, n.length() - 6));
                    }
                }
            }
        } catch (Exception e) {
            // fall back to the sources below
        }
        if (out.isEmpty()) {
            File seed = Store.locateSeed();
            File dir = seed == null ? null : new File(seed.getParentFile(), "stubserver");
            String[] list = dir == null ? null : dir.list();
            if (list != null)
                for (String n : list)
                    if (n.endsWith(".java"))
                        out.add(n.substring(0, n.length() - 5));
        }
        Collections.sort(out);
        return out;
    }

    // ------------------------------------------------------------------ routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/method/"))
                handleMethod(ex, path.substring("/method/".length()));
            else if (path.equals("/oauth/token"))
                OAuth.token(this, ex);
            else if (path.equals("/authorize") || path.equals("/oauth/authorize"))
                OAuth.authorize(this, ex);
            else if (path.equals("/validate"))
                OAuth.validate(this, ex);
            else if (path.equals("/captcha.png"))
                OAuth.captchaImage(this, ex);
            else if (path.equals("/im"))
                LongPollServer.handle(this, ex);
            else if (path.startsWith("/upload/"))
                Uploads.handle(this, ex, path.substring("/upload/".length()));
            else if (path.startsWith("/files/") || path.startsWith("/sticker/") || path.equals("/conf/version.json"))
                Media.handle(this, ex, path);
            else
                send(ex, 404, "text/plain", "not found: " + path);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(t));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** The query string and (for a form POST) the body, as one map; body values win. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equalsIgnoreCase(ex.getRequestMethod()) && (type == null || type.startsWith("application/x-www-form-urlencoded")))
            parseForm(new String(readBody(ex), StandardCharsets.UTF_8), p);
        return p;
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                into.put(k, v);
            }
        }
    }

    static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
    }

    static void sendJson(HttpExchange ex, int code, JSONObject o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", o.toString());
    }

    // ------------------------------------------------------------------ method API

    private static final Pattern CAPTCHA_WORD = Pattern.compile("(?i)\\bcaptcha\\b");
    private static final Pattern VALIDATION_WORD = Pattern.compile("(?i)\\bvalidation\\b");

    private void handleMethod(HttpExchange ex, String name) throws IOException {
        Request r = new Request(name, params(ex), this);
        JSONObject answer = new JSONObject();
        try {
            try {
                Object result = call(r);
                answer.put("response", result == null ? JSONObject.NULL : result);
            } catch (ApiError e) {
                answer.put("error", e.toJson(r));
            } catch (RuntimeException e) {
                e.printStackTrace();
                answer.put("error", new ApiError(ApiError.UNKNOWN, "Unknown error occurred: " + e).toJson(r));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        sendJson(ex, 200, answer);
    }

    /**
     * Checks the token, then the method name, then the captcha and validation rules, and runs the
     * method with the store locked.
     */
    Object call(Request r) throws ApiError {
        synchronized (store) {
            String token = r.str("access_token");
            Long owner = store.tokenOwner(token);
            if (owner == null)
                throw new ApiError(ApiError.AUTH, "User authorization failed: invalid access_token (4).");
            // A deleted or banned account's token is refused as the real server does.
            if (owner > 0 && store.user(owner) != null && store.user(owner).has("deactivated"))
                throw new ApiError(ApiError.AUTH, "User authorization failed: user is deactivated.");
            r.actor = owner;
            r.token = token;
            Method m = registry.get(r.method);
            if (m == null)
                throw new ApiError(ApiError.UNKNOWN_METHOD, "Unknown method passed: " + r.method);
            checkCaptcha(r);
            checkValidation(r);
            return m.call(r);
        }
    }

    /**
     * A request with the word "captcha" in any parameter value needs a solved captcha: without a
     * right captcha_sid/captcha_key pair it gets error 14 with a new captcha.
     */
    private void checkCaptcha(Request r) throws ApiError {
        boolean asks = false;
        for (Map.Entry<String, String> e : r.params.entrySet())
            if (!e.getKey().startsWith("captcha_") && !e.getKey().equals("access_token") && CAPTCHA_WORD.matcher(e.getValue()).find())
                asks = true;
        if (!asks || store.solveCaptcha(r.str("captcha_sid"), r.str("captcha_key")))
            return;
        ApiError e = new ApiError(ApiError.CAPTCHA, "Captcha needed");
        e.captcha_sid = store.newCaptcha();
        e.captcha_img = store.captchaImg(e.captcha_sid);
        throw e;
    }

    /**
     * A request with the word "validation" in a parameter value, made with a token that has not
     * passed the validation page, gets error 17 pointing at that page.
     */
    private void checkValidation(Request r) throws ApiError {
        if (r.actor <= 0 || store.isValidated(r.token))
            return;
        for (Map.Entry<String, String> e : r.params.entrySet())
            if (!e.getKey().equals("access_token") && VALIDATION_WORD.matcher(e.getValue()).find()) {
                ApiError err = new ApiError(ApiError.VALIDATION, "Validation required: please open redirect_uri in browser");
                err.redirect_uri = OAuth.validationUri(this, r.actor, "token");
                throw err;
            }
    }

    // ------------------------------------------------------------------ TLS

    /**
     * One key pair and self-signed certificate for 127.0.0.1 per JVM, made with the JDK's keytool
     * in a temp dir: a key store for the server and a trust store for clients.
     */
    static final class Tls {
        static final String PASSWORD = "changeit";
        private static Tls instance;
        final SSLContext serverContext;
        final SSLContext clientContext;
        final File trustStore;

        static synchronized Tls get() {
            if (instance == null)
                instance = new Tls();
            return instance;
        }

        private Tls() {
            try {
                File dir = Files.createTempDirectory("stubserver-tls").toFile();
                dir.deleteOnExit();
                File keyStore = new File(dir, "server.p12");
                File cert = new File(dir, "server.crt");
                trustStore = new File(dir, "trust.p12");
                keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                        "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
                keytool("-exportcert", "-alias", "stub", "-keystore", keyStore.getPath(), "-storetype", "PKCS12",
                        "-storepass", PASSWORD, "-rfc", "-file", cert.getPath());
                keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(), "-keystore", trustStore.getPath(),
                        "-storetype", "PKCS12", "-storepass", PASSWORD);
                for (File f : new File[] { keyStore, cert, trustStore })
                    f.deleteOnExit();

                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (FileInputStream in = new FileInputStream(keyStore)) {
                    ks.load(in, PASSWORD.toCharArray());
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, PASSWORD.toCharArray());
                serverContext = SSLContext.getInstance("TLS");
                serverContext.init(kmf.getKeyManagers(), null, null);

                KeyStore ts = KeyStore.getInstance("PKCS12");
                try (FileInputStream in = new FileInputStream(trustStore)) {
                    ts.load(in, PASSWORD.toCharArray());
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ts);
                clientContext = SSLContext.getInstance("TLS");
                clientContext.init(null, tmf.getTrustManagers(), null);
            } catch (Exception e) {
                throw new IllegalStateException("cannot make the TLS certificate", e);
            }
        }

        private static void keytool(String... args) throws IOException, InterruptedException {
            List<String> cmd = new ArrayList<>();
            cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
            Collections.addAll(cmd, args);
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0)
                throw new IOException("keytool failed: " + out);
        }
    }
}

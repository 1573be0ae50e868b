/*
 * Stand-in for the outside servers the app talks to: its own statuses server, the social networks' APIs and Google
 * Drive. Not the real services: one plain HTTP (port 80) and HTTPS (port 443) server on 127.0.0.1 that answers by the
 * request's Host header. The app's URLs stay as they are; -Djdk.net.hosts.file=stubs/standin/hosts points their host
 * names here and -Djavax.net.ssl.trustStore=stubs/standin/trust.jks trusts its certificate (stubs/standin/server.jks).
 */
package standin;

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
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * All hosts share one process and one loopback address. start registers the sites and binds both
 * ports once. Each exchange becomes a Request, which reads the whole body and merges the query and
 * form fields, with a later field of the same name overwriting an earlier one. dispatch then picks
 * the Site by the Host header with its port removed. An unregistered host gets a 404 "no such
 * host", a RuntimeException from a site becomes a 500 carrying the exception text, and the
 * exchange is closed either way.
 */
public final class StandInServer {

    /** One outside service, registered under the host names it answers. */
    public interface Site {
        void handle(Request request) throws IOException;
    }

    private static final Map<String, Site> SITES = new ConcurrentHashMap<>();
    private static HttpServer http;
    private static HttpsServer https;

    private StandInServer() {
    }

    public static void site(Site site, String... hosts) {
        for (String host : hosts) SITES.put(host, site);
    }

    /** Starts both ports once, with every site of this folder registered. */
    public static synchronized void start() throws Exception {
        if (https != null) return;
        StatusesSite.register();
        DriveSite.register();
        NetworksSite.register();
        String dir = System.getProperty("standin.dir", "stubs/standin");
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(dir, "server.jks"))) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // the address the hosts file gives the names: 127.0.0.1 unless a test run picks another loopback address
        java.net.InetAddress address = java.net.InetAddress.getByName("statuses.example");
        https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http = HttpServer.create(new InetSocketAddress(address, 80), 50);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", StandInServer::dispatch);
            server.start();
        }
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        try {
            Site site = SITES.get(request.host);
            if (site == null) request.reply(404, "text/plain", "no such host");
            else site.handle(request);
        } catch (RuntimeException e) {
            request.reply(500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** A request as the sites read it: host, path, the query and form fields together, the raw body, multipart parts. */
    public static final class Request {
        public final HttpExchange exchange;
        public final String host;
        public final String method;
        public final String path;
        public final byte[] body;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> parts = new LinkedHashMap<>();

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "").toLowerCase();
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            body = readAll(exchange.getRequestBody());
            parseForm(exchange.getRequestURI().getRawQuery());
            String type = header("Content-Type");
            if (type != null && type.startsWith("multipart/")) parseMultipart(type);
            else if (type == null || type.startsWith("application/x-www-form-urlencoded"))
                parseForm(new String(body, StandardCharsets.UTF_8));
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String param(String name) {
            return params.get(name);
        }

        public void reply(int status, String contentType, String text) throws IOException {
            reply(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        public void reply(int status, String contentType, byte[] data) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            }
        }

        private void parseForm(String form) {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        private void parseMultipart(String type) {
            String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split);
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (!name.find()) continue;
                String content = part.substring(split + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                byte[] data = content.getBytes(StandardCharsets.ISO_8859_1);
                parts.put(name.group(1), data);
                if (!head.contains("filename=")) params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}

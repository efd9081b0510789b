/*
 * Stand-in for the version-manager server that the ad library's AdConfig asks for its
 * configuration (admanager.json) and for the app store pages that LGBannerRequest reads (one page
 * per app of store_apps.csv, with the name, icon, score and review count in the forms of AdConfig's
 * default patterns; an app without a review count gets a page without it) and their icons
 * (icons/). It serves HTTPS on this machine, as the store does, with the self-signed certificate
 * of store.p12; the host trusts it through getSslContext(). Point the app at it with the JVM
 * system properties admanager.config.url (getConfigUrl()) and store.url (getStorePageUrl()).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StoreServer {

    private static final char[] PASSWORD = "standin".toCharArray();

    private final HttpsServer server;
    private final SSLContext sslContext;
    private final Path dir;
    private final Map<String, String[]> apps = new HashMap<>();

    public StoreServer(String dataDir) throws IOException, GeneralSecurityException {
        dir = Paths.get(dataDir);
        List<String> lines = Files.readAllLines(dir.resolve("store_apps.csv"));
        for (String line : lines.subList(1, lines.size())) {
            String[] fields = line.split(",", -1);
            apps.put(fields[0], fields);
        }

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir.resolve("store.p12").toFile())) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        // Port 0 takes a free loopback port on each run, unlike the store's fixed host, so the app
        // finds it only through getConfigUrl() and getStorePageUrl().
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/versionmanager/adManager/version",
                exchange -> send(exchange, 200, Files.readAllBytes(dir.resolve("admanager.json"))));
        server.createContext("/store/apps/details", this::page);
        server.createContext("/icons/", exchange -> {
            Path icon = dir.resolve("icons").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
            if (Files.exists(icon)) {
                send(exchange, 200, Files.readAllBytes(icon));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
    }

    private String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public String getConfigUrl() {
        return "https://" + host() + "/versionmanager/adManager/version";
    }

    public String getStorePageUrl() {
        return "https://" + host() + "/store/apps/details?id=";
    }

    /** An SSL context that trusts this server's certificate. */
    public SSLContext getSslContext() {
        return sslContext;
    }

    public void stop() {
        server.stop(0);
    }

    private void page(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String[] app = query == null ? null : apps.get(query.replaceFirst("^id=", ""));
        if (app == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        // The page holds only what AdConfig's default patterns read, far less than a real store
        // page.
        StringBuilder html = new StringBuilder("<html><body>\n");
        html.append("<div class=\"id-app-title\" tabindex=\"0\">").append(app[1]).append("</div>\n");
        html.append("<img class=\"cover-image\" src=\"//").append(host()).append("/icons/").append(app[4]).append("\">\n");
        html.append("<div class=\"score\" aria-label=\"Rated ").append(app[2]).append(" stars\">")
                .append(app[2]).append("</div>\n");
        if (!app[3].isEmpty()) {
            html.append("<meta content=\"").append(app[3]).append("\" itemprop=\"ratingCount\">\n");
        }
        html.append("</body></html>\n");
        send(exchange, 200, html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

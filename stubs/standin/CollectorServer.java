/*
 * Stand-in for the data collector server (https://data-collector.example/iot/device/d1/listen),
 * which can't be had here: an HTTPS server on 127.0.0.1:443 that stores each JSON reading posted to
 * it and answers 200 with a JSON body, or 400 to a body that is not JSON. Runs point the host name
 * at this machine with a JVM hosts file and trust its certificate (stubs/collector).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CollectorServer {
    public static final String PATH = "/iot/device/d1/listen";
    private final HttpsServer server;
    private final List<JSONObject> readings = new CopyOnWriteArrayList<>();

    private CollectorServer(HttpsServer server) {
        this.server = server;
    }

    /** Serves on 127.0.0.1:443 with the key in the PKCS12 key store. */
    public static CollectorServer start(String keyStorePath, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        CollectorServer collector = new CollectorServer(https);
        https.createContext(PATH, collector::handle);
        https.start();
        return collector;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        String answer;
        try {
            readings.add(new JSONObject(body));
            status = 200;
            answer = "{\"code\":0,\"msg\":\"stored\"}";
        } catch (JSONException e) {
            status = 400;
            answer = "{\"code\":400,\"msg\":\"not JSON\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The readings stored so far, oldest first. */
    public List<JSONObject> readings() {
        return new ArrayList<>(readings);
    }

    public void stop() {
        server.stop(0);
    }
}

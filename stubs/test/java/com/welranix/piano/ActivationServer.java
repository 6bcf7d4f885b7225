package com.welranix.piano;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the piano activation server, which can't be had here. It serves HTTPS on loopback
 * with a self-signed certificate for localhost that the JDK's keytool makes, and answers a POST to
 * /sdk/activate with statusCode 0 when the request holds app_id and piano_id, 1 otherwise.
 */
public class ActivationServer {

    public static final String PATH = "/sdk/activate";
    private static final char[] PASSWORD = "activation".toCharArray();

    private final HttpsServer mServer;
    private final SSLContext mSslContext;
    private final AtomicInteger mRequests = new AtomicInteger();

    public ActivationServer() throws Exception {
        File store = File.createTempFile("activation", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD);
        }
        store.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        mSslContext = SSLContext.getInstance("TLS");
        mSslContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(mSslContext));
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                mRequests.incrementAndGet();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                exchange.getRequestBody().transferTo(body);
                if (!PATH.equals(exchange.getRequestURI().getPath()) || !"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                int statusCode;
                try {
                    JSONObject request = new JSONObject(body.toString("UTF-8"));
                    statusCode = request.optString("app_id").isEmpty() || request.optString("piano_id").isEmpty() ? 1 : 0;
                } catch (JSONException e) {
                    statusCode = 1;
                }
                byte[] reply = ("{\"statusCode\":" + statusCode + "}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
        });
        mServer.start();
    }

    /** The address to set as the app's INNOMUSIC_ACTIVATE_URL. */
    public String url(String path) {
        return "https://localhost:" + mServer.getAddress().getPort() + path;
    }

    /** What a client must trust to reach this server. */
    public SSLContext sslContext() {
        return mSslContext;
    }

    /** How many requests have reached this server. */
    public int requests() {
        return mRequests.get();
    }

    public void stop() {
        mServer.stop(0);
    }
}

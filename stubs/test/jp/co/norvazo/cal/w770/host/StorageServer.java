/*
 * Stand-in for the storage download server that the app names (storage.example): an HTTPS server
 * on 127.0.0.1 that serves the files it is given under the app's path layout
 * (<base>/wtdb/version.txt, <base>/wtdb/WorldTimeDB.zip, <base>/firmware/W770/version.txt,
 * <base>/firmware/W770/w770.img) and answers 404 for any other path. Its certificate is
 * self-signed, made at start with the JDK's keytool, and trusted by this run's HTTPS connections
 * until close(); until then the setting w770.storage.url points the app at it.
 */
package jp.co.norvazo.cal.w770.host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class StorageServer implements AutoCloseable {

    /** The path of the first commit's URL below the host. */
    private static final String ROOT = "/w770lightdata/00000000-0000-0000-0000-000000000000";
    private static final char[] PASSWORD = "storage".toCharArray();

    /** The files served, by path below the base URL (e.g. "wtdb/version.txt"). */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The paths asked for, below the base URL, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final HttpsServer server;
    private final SSLSocketFactory previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    /** Starts the server on a free port and makes this run's HTTPS connections trust it. */
    public StorageServer() throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyStore keys = selfSignedKeyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(ROOT + "/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(ROOT.length() + 1);
            requests.add(path);
            byte[] body = files.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        System.setProperty("w770.storage.url", baseUrl());
    }

    /** The URL that stands for the first commit's https://storage.example/w770lightdata/<id>. */
    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + ROOT;
    }

    @Override
    public void close() {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        System.clearProperty("w770.storage.url");
    }

    /** A key pair with a self-signed certificate for 127.0.0.1, made by the JDK's keytool. */
    private static KeyStore selfSignedKeyStore() throws Exception {
        File file = File.createTempFile("storage", ".p12");
        file.delete();
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12",
                    "-storepass", new String(PASSWORD), "-alias", "storage", "-keyalg", "EC",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2")
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes());
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool: " + output);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keys.load(in, PASSWORD);
            }
            return keys;
        } finally {
            Files.deleteIfExists(file.toPath());
        }
    }
}

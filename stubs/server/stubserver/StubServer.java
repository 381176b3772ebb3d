// Stand-in of the app's REST server and of its OSS object storage, run in the test JVM, where stubs/hosts points every
// host name of the app. The REST routes (Rest) answer HTTPS on 127.0.0.1:21410, with the key pair that the build writes
// (pom.xml, stub-server-key) and the test JVM trusts (javax.net.ssl.trustStore). On 127.0.0.1:80, plain HTTP, a request
// whose Host is oss.example goes to the OSS part (Oss), any other to the image hosts that the app shows uploads from
// (<bucket>.img.example, img.example), served from the stored objects (Oss.image). Tests call start() once per JVM,
// reset() per test, and read or change state().
package stubserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLServerSocketFactory;

import fi.iki.elonen.NanoHTTPD;

public final class StubServer {
    public static final int PORT = 21410;
    private static final int IMAGE_PORT = 80;
    private static final Object LOCK = new Object();
    private static NanoHTTPD http;
    private static NanoHTTPD images;
    private static volatile State state;

    private StubServer() {
    }

    /** Starts the server with the seeded state; later calls do nothing. */
    public static synchronized void start() {
        if (http != null) return;
        state = State.load();
        http = server(PORT);
        images = server(IMAGE_PORT);
        try {
            http.makeSecure(tls(), null);
            http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            images.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            http.stop();
            http = null;
            throw new UncheckedIOException(e);
        }
    }

    private static NanoHTTPD server(int port) {
        return new NanoHTTPD("127.0.0.1", port) {
            @Override
            public Response serve(IHTTPSession s) {
                try {
                    String length = s.getHeaders().get("content-length");
                    byte[] body = s.getInputStream().readNBytes(length == null ? 0 : Integer.parseInt(length.trim()));
                    String host = s.getHeaders().get("host");
                    synchronized (LOCK) {
                        if (host != null && host.split(":")[0].equals(Oss.HOST)) return Oss.serve(state, s, body);
                        if (getListeningPort() == IMAGE_PORT) return Oss.image(state, s, host);
                        return Rest.serve(state, s, body);
                    }
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
                }
            }

            @Override
            protected boolean useGzipWhenAccepted(Response r) {
                return false;
            }
        };
    }

    /** The server's side of TLS: the key pair of the store that the test JVM trusts. */
    private static SSLServerSocketFactory tls() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            return NanoHTTPD.makeSSLSocketFactory(keys, factory);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Reloads the state from the seed. */
    public static void reset() {
        State seeded = State.load();
        synchronized (LOCK) {
            state = seeded;
        }
    }

    public static State state() {
        return state;
    }
}

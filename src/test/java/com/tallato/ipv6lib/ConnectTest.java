/*
 * Tests the Connect tab (index 2) end to end against real loopback servers: TCP listeners, a UDP
 * responder, plain HTTP servers, an HTTPS server with a keystore generated on the spot, and a
 * socket that answers a TLS hello with plain text. check resets the form, picks the protocol on
 * the spinner, types host and port, and taps Connect. checkAndWait then polls the info view until
 * the expected phrase appears, because results come from background work. Each test sets screen
 * before it calls either helper.
 */
package com.tallato.ipv6lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ConnectTest extends AppTest {

    /**
     * Set at the start of each test and read by check and checkAndWait.
     */
    private connect screen;

    private String check(String protocol, String host, String port) {
        // Clearing the previous result first means checkAndWait's contains test cannot be
        // satisfied by an earlier run's text.
        screen.clear(null);
        Spinner spinner = screen.findViewById(R.id.protocolSpinner);
        // Spinner positions are taken to be TCP, UDP, HTTP and HTTPS in that order; an unknown
        // protocol name gives index -1.
        spinner.setSelection(java.util.Arrays.asList("TCP", "UDP", "HTTP", "HTTPS").indexOf(protocol));
        type(screen, R.id.textinput, host);
        type(screen, R.id.portinput, port);
        clickButton(screen, "Connect");
        // Returns the text right after the tap, before any background result, which suits input
        // that is checked at once.
        return text(screen, R.id.infospace);
    }

    private String checkAndWait(String protocol, String host, String port, String expected) throws Exception {
        check(protocol, host, port);
        waitUntil(() -> text(screen, R.id.infospace).contains(expected));
        return text(screen, R.id.infospace);
    }

    @Test
    public void tcpReportsOpenAndClosedPorts() throws Exception {
        screen = this.<connect>startTab(2).get();
        try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            checkAndWait("TCP", "127.0.0.1", String.valueOf(listener.getLocalPort()), "Destination is up. Port is open");
        }
        // Nothing listens on closedPort, so the connection is refused, and the screen reports the
        // host as up but the port as closed.
        checkAndWait("TCP", "127.0.0.1", String.valueOf(closedPort()), "Destination is up. Port is closed");
    }

    @Test
    public void udpReportsAnOpenPortWithItsReplyAndAClosedOne() throws Exception {
        screen = this.<connect>startTab(2).get();
        // The responder answers each datagram with "pong"; port 0 gives it a free port, which is
        // read back from echo.port.
        try (Responders.Server echo = Responders.udp("127.0.0.1", 0, d -> "pong".getBytes(StandardCharsets.US_ASCII))) {
            String out = checkAndWait("UDP", "127.0.0.1", String.valueOf(echo.port), "Result");
            // The exact layout is checked: port and protocol, then the Result line, then the
            // Response line followed by the reply body.
            assertTrue(out, out.contains(echo.port + " UDP\nResult\t:\tDestination is up. Port is open\nResponse\t:\npong"));
        }
        checkAndWait("UDP", "127.0.0.1", String.valueOf(closedPort()), "Destination is up. Port is closed");
        // The static ds field of udpconnect is read by reflection to confirm that the socket is
        // closed after the probe; get(null) works only because ds is static.
        java.lang.reflect.Field socket = udpconnect.class.getDeclaredField("ds");
        socket.setAccessible(true);
        assertTrue(((java.net.DatagramSocket) socket.get(null)).isClosed());
    }

    @Test
    public void httpGivesTheResponseCodeAndHeaders() throws Exception {
        screen = this.<connect>startTab(2).get();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
        // Serves the case where the port box is left empty. Binding port 80 throws if the port is
        // taken or the process may not use it, and the test then fails before any check.
        HttpServer port80 = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 5);
        for (HttpServer s : new HttpServer[]{server, port80}) {
            s.createContext("/status", x -> {
                // Echoes the request path in a header, so the test can see that the path typed
                // after the host reached the server.
                x.getResponseHeaders().add("X-Probe", x.getRequestURI().getPath());
                // A length of -1 means no body, so the reply carries only the status and the
                // headers.
                x.sendResponseHeaders(200, -1);
                x.close();
            });
            s.start();
        }
        try {
            int port = server.getAddress().getPort();
            String out = checkAndWait("HTTP", "127.0.0.1/status", String.valueOf(port), "Response headers");
            assertTrue(out, out.contains("URL : http://127.0.0.1:" + port + "/status\nResponse : 200 OK"));
            // The server's header map changes the letter case of the name, so the comparison is
            // made in lower case.
            assertTrue(out, out.toLowerCase().contains("x-probe : /status"));

            // An empty port gives a URL with no port, so the request goes to the server on port
            // 80.
            out = checkAndWait("HTTP", "127.0.0.1/status", "", "Response headers");
            assertTrue(out, out.contains("URL : http://127.0.0.1/status\nResponse : 200 OK"));
        } finally {
            // Stopped in finally, so both ports are freed even when an assertion fails.
            server.stop(0);
            port80.stop(0);
        }
    }

    @Test
    public void httpsGivesHeadersWhenTrustedAndTheErrorWhenTheHandshakeFails() throws Exception {
        screen = this.<connect>startTab(2).get();
        File dir = Files.createTempDirectory("tls").toFile();
        File store = new File(dir, "store.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "test",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2")
                .redirectErrorStream(true).start();
        // Exit code 0 is required before the keystore is read.
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as the trust store, so the client trusts this self-signed
        // certificate.
        tmf.init(ks);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // This changes the default for every HttpsURLConnection created later in this JVM, not
        // only those made by the app.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", x -> {
            // Status 204 with no body is what the "204 No Content" line below expects.
            x.sendResponseHeaders(204, -1);
            x.close();
        });
        server.start();
        // A server that answers the TLS hello with plain text.
        try (ServerSocket notTls = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // The loop accepts each connection, writes a short plain-text line and closes it.
            // Closing the ServerSocket makes accept throw, the exception is swallowed, and
            // isClosed then ends the loop.
            Responders.daemon(() -> {
                while (!notTls.isClosed()) {
                    try (Socket s = notTls.accept()) {
                        s.getOutputStream().write("HELLO\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    } catch (IOException e) {
                        // closed
                    }
                }
            });
            int port = server.getAddress().getPort();
            String out = checkAndWait("HTTPS", "127.0.0.1", String.valueOf(port), "Response headers");
            assertTrue(out, out.contains("URL : https://127.0.0.1:" + port + "\nResponse : 204 No Content"));

            out = checkAndWait("HTTPS", "127.0.0.1", String.valueOf(notTls.getLocalPort()), "Error connecting to URL");
            // A failed handshake is expected to show response code -2 together with the error
            // text.
            assertTrue(out, out.contains("URL : https://127.0.0.1:" + notTls.getLocalPort() + "\nResponse : -2"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void badPortsAndUnknownHostsAreReported() throws Exception {
        screen = this.<connect>startTab(2).get();
        // 70000 is above 65535, so a toast appears.
        check("TCP", "127.0.0.1", "70000");
        assertEquals("Enter a port between 1 and 65535", ShadowToast.getTextOfLatestToast());
        // An empty port is refused for UDP, unlike HTTP, where it means port 80, and nothing is
        // written to infospace.
        check("UDP", "127.0.0.1", "");
        assertEquals("Enter a port between 1 and 65535", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(screen, R.id.infospace));

        // The .invalid top-level domain is reserved and never resolves, so the lookup fails and
        // the unknown-host message appears.
        checkAndWait("TCP", "no-such-host.invalid", "80", app.getString(R.string.unknownhosterror1));
    }
}

/*
 * Starts loopback TCP and UDP servers, each on its own daemon thread, that answer every request
 * with the bytes a caller's function makes of it. The server's counter goes up after each reply is
 * sent. Tests create a server in try-with-resources and read its port and counter from their own
 * thread. Closing the socket makes the blocked accept or receive throw. The loop then sees the
 * socket closed and ends.
 */
package com.tallato.ipv6lib;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Servers on loopback that the tests start: each answers every request with what its function
 * makes of the request, until closed.
 */
class Responders {

    /**
     * Holds the listening socket so try-with-resources can close it. The worker thread increments
     * served while tests poll it, hence an AtomicInteger.
     */
    static class Server implements Closeable {
        final Closeable socket;
        final int port;
        final AtomicInteger served = new AtomicInteger();

        Server(Closeable socket, int port) {
            this.socket = socket;
            this.port = port;
        }

        public void close() throws IOException {
            socket.close();
        }
    }

    /** A TCP server that reads one request (up to a blank line or a newline, as whole) and replies. */
    static Server tcp(String address, int port, Function<String, byte[]> reply) throws IOException {
        // Bound only to the given address, with room for 10 pending connections.
        ServerSocket ss = new ServerSocket(port, 10, InetAddress.getByName(address));
        // The bound port is read back because it differs from the argument when 0 is passed.
        Server server = new Server(ss, ss.getLocalPort());
        daemon(() -> {
            while (!ss.isClosed()) {
                // Each connection gets exactly one reply and is then closed. After the socket is
                // closed, accept throws, the catch swallows it and the loop condition stops the
                // thread.
                try (Socket s = ss.accept()) {
                    InputStream in = s.getInputStream();
                    StringBuilder request = new StringBuilder();
                    // Reads one byte at a time and casts it to char, so only single-byte
                    // characters come through intact.
                    for (int c; (c = in.read()) != -1; ) {
                        request.append((char) c);
                        // "abc\n" stops at the newline. "abc\r\n" holds a CR, so reading goes on
                        // until "\r\n\r\n" or end of stream.
                        if (request.toString().endsWith("\r\n\r\n") || request.indexOf("\r") < 0 && c == '\n') break;
                    }
                    OutputStream out = s.getOutputStream();
                    out.write(reply.apply(request.toString()));
                    out.flush();
                    // Counted only after the flush, so a test that sees the count has the whole
                    // reply sent.
                    server.served.incrementAndGet();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        return server;
    }

    /** A UDP server that sends back what its function makes of each datagram. */
    static Server udp(String address, int port, Function<byte[], byte[]> reply) throws IOException {
        DatagramSocket ds = new DatagramSocket(port, InetAddress.getByName(address));
        Server server = new Server(ds, ds.getLocalPort());
        daemon(() -> {
            // One buffer is reused for every datagram, and receive truncates datagrams longer than
            // 1500 bytes.
            byte[] buf = new byte[1500];
            while (!ds.isClosed()) {
                try {
                    // A fresh packet is made each time because receive shrinks a packet's length
                    // to the datagram it got.
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    ds.receive(p);
                    // Copies only the received length, so the function never sees stale bytes left
                    // in the reused buffer.
                    byte[] data = java.util.Arrays.copyOf(p.getData(), p.getLength());
                    byte[] out = reply.apply(data);
                    // The reply goes back to the sender's address and port.
                    ds.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                    server.served.incrementAndGet();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        return server;
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        // As a daemon, a server left running does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }
}

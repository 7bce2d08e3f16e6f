package com.tallato.ipv6lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs the device's command-line ping.
 */
public class Pinger {

    /**
     * Pings host count times with that TTL (hop limit) and payload size, and returns what the
     * command printed, errors included. Interrupting the calling thread, as cancelling its
     * AsyncTask does, ends the ping and returns what it printed so far.
     */
    public static String cmdlinePing(String host, int count, int ttl, int size) {
        Process p;
        try {
            p = new ProcessBuilder("ping", "-c", String.valueOf(count), "-t", String.valueOf(ttl),
                    "-s", String.valueOf(size), host).redirectErrorStream(true).start();
        } catch (IOException e) {
            return "Could not run ping: " + e.getMessage();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] buf = new byte[4096];
            try {
                p.waitFor();
            } catch (InterruptedException e) {
                // destroy() closes the output, so what is in the pipe is read first.
                while (in.available() > 0) out.write(buf, 0, in.read(buf));
                p.destroy();
                return out.toString();
            }
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        } catch (IOException e) {
            out.write('\n');
        }
        return out.toString();
    }
}

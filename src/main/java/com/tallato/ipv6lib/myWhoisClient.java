/*
 * Opens a TCP connection to a WHOIS server on port 43, sends one query line and returns the full
 * reply as text.
 */
package com.tallato.ipv6lib;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class myWhoisClient {
    public static String getWhois(String server, String user) throws Exception {
        int c;
        try (Socket s = new Socket(server, 43)) {
            s.setSoTimeout(5000); // time out in 5 seconds
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
           
            String str = user + "\n";
            byte[] buf = str.getBytes();
            out.write(buf);
            String res = "";
            // Reads one byte at a time until the server closes the connection; five seconds
            // without data throws.
            while ((c = in.read()) != -1)
                res = res + (char) c;
            return res;
        }
    }
}

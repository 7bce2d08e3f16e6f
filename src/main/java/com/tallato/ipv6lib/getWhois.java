/*
 * Sends one query line to a whois server on TCP port 43 and returns everything received until the
 * server closes the connection, using a read timeout in milliseconds taken from a string resource.
 */
package com.tallato.ipv6lib;

import android.app.Activity;
import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

//****************************Queries a whois server on port 43
public class getWhois extends Activity {

    String result = "";

    public String query(String server, String Query) throws Exception {

        try (Socket whoisSocket = new Socket(server, 43)) {

            Context c = ipv6App.getContext();
            // The resource must parse as an integer; otherwise parseInt throws before the query is
            // sent.
            int whoissockettimeoutms = Integer.parseInt(c.getResources().getString(R.string.whoissockettimeoutms));
            whoisSocket.setSoTimeout(whoissockettimeoutms);


            InputStream is = whoisSocket.getInputStream();
            OutputStream os = whoisSocket.getOutputStream();

            Query = Query + "\n";

            os.write(Query.getBytes());

            result = "";
            int ch;
            while ((ch = is.read()) != -1) {
                // Each byte becomes one char, so responses map byte for byte to code points 0 to
                // 255.
                result += (char) ch;
            }
        }
        return result;
    }

}

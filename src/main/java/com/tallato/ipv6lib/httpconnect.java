/*
 * Checks whether a URL answers with HTTP 200, using static fields for the target and the last
 * response. A caller assigns url, calls a connect overload, then reads responseCode,
 * responseMessage and responseHeaders. Because all of this state is static, overlapping checks
 * overwrite one another's results.
 */
package com.tallato.ipv6lib;

import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

public class httpconnect {

    // Making a connectivity to URL for IPv6/IPv4 Support.
    public static URL url;

    public static int responseCode;
    public static String responseMessage;
    public static Map<String, List<String>> responseHeaders;
    private static HttpURLConnection urlConnection;





    public static boolean connect() throws ConnectException, SocketTimeoutException, IOException, UnknownHostException {
        // Reset so that a call that throws before a status is read leaves -2 instead of an earlier
        // result. responseHeaders is not reset, so in that case it still holds the previous call's
        // headers.
        responseCode = -2;
        responseMessage = "";

        urlConnection = (HttpURLConnection) url.openConnection();


        try {
            responseCode = urlConnection.getResponseCode();
            responseMessage = urlConnection.getResponseMessage();

            responseHeaders = urlConnection.getHeaderFields();
        } finally {
            // Runs even when reading the response throws, so each call releases its connection.
            urlConnection.disconnect();
        }

        // Any status other than 200, even another 2xx such as 204, returns false.
        return (responseCode == 200);
    }

    /**
     * Same check with caller-supplied connect and read timeouts in milliseconds, where 0 means no
     * time limit.
     */
    public static boolean connect(int timeout, int readtimeout) throws ConnectException, SocketTimeoutException, IOException, UnknownHostException {
        // Reset the response state before each attempt
        responseCode = -2;
        responseMessage = "";

        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(timeout);
        urlConnection.setReadTimeout(readtimeout);

        try {
            responseCode = urlConnection.getResponseCode();
            responseMessage = urlConnection.getResponseMessage();
            responseHeaders = urlConnection.getHeaderFields();

            Log.d("IPv6", "GOT RESPONSE CODE!" + responseCode);
            Log.d("IPv6", "GOT RESPONSE MESSAGE!" + responseMessage);
            Log.d("IPv6", "GOT HEADERS!" + responseHeaders);
        } finally {
            urlConnection.disconnect();
        }

        return (responseCode == 200);
    }


}

/*
 * Performs the same status-200 check as httpconnect but over HTTPS, with its own static url and
 * response fields, so the two are set and read independently. The no-argument connect applies a
 * fixed 10-second connect timeout and leaves the read timeout at the connection default. The other
 * overload takes both timeouts from the caller.
 */
package com.tallato.ipv6lib;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

//***********Connectivity check over SSL for IPV6 and IPV4
public class httpsconnect {
    // Making a connectivity to URL for IPv6/IPv4 Support.
    public static URL url;
    /**
     * Connect timeout in milliseconds, used only by the no-argument connect.
     */
    private static int conntimeout = 10000;

    public static int responseCode;
    public static String responseMessage;
    public static Map<String, List<String>> responseHeaders;

    //Connection and Response upon connection

    public static boolean connect() throws ConnectException, SocketTimeoutException, UnknownHostException, SSLException, IOException {
        responseCode = -2;
        responseMessage = "";

        // The cast throws ClassCastException when url is not an https URL, after the two fields
        // above were already reset.
        HttpsURLConnection urlConnection = (HttpsURLConnection) httpsconnect.url.openConnection();
        urlConnection.setConnectTimeout(conntimeout);
        try {
            responseCode = urlConnection.getResponseCode();
            responseMessage = urlConnection.getResponseMessage();
            responseHeaders = urlConnection.getHeaderFields();
        } finally {
            urlConnection.disconnect();
        }

        // responseCode stays -2 if the call throws, while responseHeaders keeps the value from the
        // last successful read.
        return (responseCode == 200);
    }

    public static boolean connect(int timeout, int readtimeout) throws ConnectException, SocketTimeoutException, UnknownHostException, SSLException, IOException {
        responseCode = -2;
        responseMessage = "";

        HttpsURLConnection urlConnection = (HttpsURLConnection) httpsconnect.url.openConnection();
        urlConnection.setConnectTimeout(timeout);
        urlConnection.setReadTimeout(readtimeout);
        try {
            responseCode = urlConnection.getResponseCode();
            responseMessage = urlConnection.getResponseMessage();
            responseHeaders = urlConnection.getHeaderFields();
        } finally {
            urlConnection.disconnect();
        }

        return (responseCode == 200);
    }




}

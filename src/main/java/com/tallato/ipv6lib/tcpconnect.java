/*
 * Tries one TCP connection to a target held in static fields: callers set remoteaddress and
 * remoteport first, then connect opens a socket within 5000 ms and closes it at once, passing any
 * failure up to the caller.
 */
package com.tallato.ipv6lib;

import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class tcpconnect {
	
	
	 public static int remoteport;
	 public static InetAddress remoteaddress;
	 private static InetSocketAddress sa;
	 private static int conntimeout = 5000;
	 /**
	  * This socket field is static, so every caller of connect shares it.
	  */
	 private static Socket ts;
	 
	 public static void connect() throws SocketTimeoutException, ConnectException, IOException{
		 
	     ts = new Socket();
	     sa = new InetSocketAddress(remoteaddress, remoteport);
	     Log.i("IPv6_Utility", "starting tcpconnect.connect()");
	     ts.connect(sa, conntimeout);
	     ts.close();
	     
	     
	 }

}

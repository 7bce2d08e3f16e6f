package com.tallato.ipv6lib;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * This is a static class exposes API for UDP functions. This class establishes UDP connections 
 * using a timeout of 10 secs by default.
 */
public class udpconnect {

	/**
	 * send buffer: may contain data to send to remote host 
	 */
	public static byte[] sendbuf ;
	
	/**
	 * Static state shared by every caller; each connect() call replaces the socket and both
	 * packets.
	 */
	private static DatagramSocket ds;
	private static DatagramPacket sendpack ;
	private static DatagramPacket recvpack ;
	public static InetAddress remoteaddress ; 
	public static int remoteport ; 
	
	/**
	 * timeout value for socket in milliseconds. 
	 */
	public static int timeout = 10*1000; 

	/**
	 * This API establishes UDP connection with the remote host, using internal variables:
	 * <li> {@link #timeout} timeout value for socket in milliseconds. 
	 * <li> {@link #sendbuf} send buffer, may contain data to send to remote host
	 * <li> {@link #remoteaddress} remoteaddress to send data to
	 * <li> {@link #remoteport} remoteport to send data to
	 * 
	 * @return A byte array of data received from remote host.
	 * @exception SocketTimeoutException, PortUnreachableException, IOException
	 */
	public static byte[] connect() throws SocketTimeoutException, PortUnreachableException, IOException {
	    try {
			ds = new DatagramSocket ();
		} catch (SocketException e) {
			e.printStackTrace();
			throw e;
		} // unbound port automatically assigned

        // Replies longer than 512 bytes are cut to 512. getData() returns this whole buffer, not
        // just getLength() bytes, so the returned array is always 512 long, with unused trailing
        // bytes left zero.
        byte[] bufrecv =new byte[512];
        try {
            // sendbuf must be set before calling; if it is null, reading its length throws
            // NullPointerException.
            sendpack = new DatagramPacket(sendbuf, sendbuf.length);
            sendpack.setData(sendbuf);
            recvpack = new DatagramPacket(bufrecv, bufrecv.length);
            // Applies to receive(): if nothing arrives within timeout ms, it throws
            // SocketTimeoutException.
            ds.setSoTimeout(timeout);
            // Connecting limits the socket to this one peer. This lets an ICMP port-unreachable reply
            // surface as PortUnreachableException.
            ds.connect(remoteaddress, remoteport);
            
            ds.send(sendpack);    Log.i("IPv6_Utility", "SENT to "+remoteaddress.getHostAddress()+":"+remoteport);
            ds.receive(recvpack); Log.i("IPv6_Utility", "RECVD");
            bufrecv = recvpack.getData();
        } finally {
            ds.close() ; // closing the connection, also when a step above throws
        }
        return bufrecv;
	}
}

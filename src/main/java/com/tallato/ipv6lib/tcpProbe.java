/*
 * Checks whether a TCP port on a host accepts connections: resolves the name through
 * networkUtilities.IPfromName, connects within the given timeout and returns true only when the
 * connect succeeds. Each failure is printed and gives false.
 */
package com.tallato.ipv6lib;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class tcpProbe {

	private int        timeout;
	
	/**
	 * @param timeout timeout in milliseconds after which an attempt to connect
	 * is timed-out.
	 */
	public tcpProbe(int timeout){
		this.timeout = timeout;
	}
	
	public boolean testIt (String ip, int remoteport){
		 Socket ts = new Socket();
	     InetSocketAddress sa = null;
	     InetAddress remoteAdd = null;
	     boolean connected = false;
	     
	     try{
	    	 remoteAdd = networkUtilities.IPfromName(ip);
	    	 sa = new InetSocketAddress(remoteAdd, remoteport);
	         // A timeout of 0 makes connect wait with no limit.
	         ts.connect(sa, timeout);
	         
	         if(ts.isConnected()){
	        	 		ts.close();
	        	 		connected = true;
	         }
	         	
	     }catch (UnknownHostException e){
	    	 	e.printStackTrace();
	     }catch (ConnectException e){
	    	 	e.printStackTrace();
	     }catch (SocketTimeoutException e){
	    	 	e.printStackTrace();
	     }catch (IOException e){
				e.printStackTrace();
	     }finally{
	    	 if(ts.isConnected()){
    	 		try {
    	 			ts.close();
    	 		} catch (IOException e) {
    	 			e.printStackTrace();
    	 		}
	     	}
	     }
		return(connected);
	}
}

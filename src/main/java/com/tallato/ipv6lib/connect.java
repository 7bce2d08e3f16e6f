/*
 * Runs a reachability test against an address from the user, over TCP, UDP, HTTP or HTTPS, and
 * shows the outcome in text. connectwrapper clears the shared static flags, reads the address and
 * port, and fills in a default port for HTTP or HTTPS. It then starts an AsyncTask for the chosen
 * protocol. For HTTP and HTTPS it first runs a TCP probe, and only when that finds the port open
 * does it start a second task that fetches the URL and lists the response headers. Each task
 * builds the inherited Result string in the background and calls displayResult when it finishes,
 * unless it was cancelled.
 */
package com.tallato.ipv6lib;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class connect extends userInputActivity{
	
	/**
	 * Holds one progress dialog at a time; each task's onPreExecute replaces it, and the chained
	 * HTTP step reuses the field after the TCP task has dismissed its own dialog.
	 */
	private ProgressDialog pDialog;
	/**
	 * Holds the port as text. connectwrapper replaces a blank value with the protocol default, and
	 * every task later runs it through Integer.parseInt or compares it with "80" or "443".
	 */
	static String port = "";
	/**
	 * Holds the protocol name from the spinner. While the TCP probe for HTTP or HTTPS is being
	 * started it briefly reads "TCP".
	 */
	private static String proto = "";
	private static URL url;
	/**
	 * These flags are static so that the nested task classes and the chained HTTP step see the
	 * same values. connectwrapper resets all of them before each run.
	 */
	private static boolean MALFORMEDURL;
	private static boolean VALIDPORT;
	private static boolean VALIDIP; 
	private static boolean UP; 
	private static boolean OPEN;
	private static InetAddress addressObject;
	/**
	 * Built again from the response status line and headers on every successful HTTP or HTTPS
	 * response.
	 */
	private static String responseH = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState){
		// The layout is set first so that the findViewById calls below, and any inherited setup
		// that looks up views, can find the connect_view widgets.
		setContentView(R.layout.connect_view);
        super.onCreate(savedInstanceState);
        
        // Prefills the address with the first entry of the shared history array.
        inputAddress = ipv6Utility.histArray[0];
		updateAutoComplete();

		TextView bottomTextView = (TextView) findViewById(R.id.infospace);
		bottomTextView.setOnLongClickListener(new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			// Returning false leaves the long click unconsumed after the text is cleared.
			clear(v);
			return false;
		}
		});
    }
    
    @Override
    protected void onDestroy() {
       super.onDestroy();
       // Dismissing the dialog here keeps a dialog that is still showing from outliving the
       // destroyed activity's window.
       if (pDialog!= null) {
           pDialog.dismiss();
       }
    }

    //wrapper fxn for onClickListener on Connect button
    public void connectwrapper(View view){
		// All shared result state is reset first, so that a flag from an earlier run, such as
		// MALFORMEDURL, cannot leak into this one.
		VALIDPORT = false;
		VALIDIP = false;
		UP = false;
		OPEN = false;
		MALFORMEDURL = false;
		proto = "";
		inputAddress = "";
		restOfTheUrl = "";
    	Spinner protocolSpinner = (Spinner)findViewById(R.id.protocolSpinner);
        proto = protocolSpinner.getSelectedItem().toString();
    	readAddress();
    	readPort();

    	//if port number is not entered, set defaults for HTTP/HTTPS
        if((port.length()>0) && !port.matches("\\s+") && (Integer.parseInt(port)>=Integer.parseInt(getResources().getString(R.string.minPort))) && (Integer.parseInt(port)<=Integer.parseInt(getResources().getString(R.string.maxPort)))){
        	VALIDPORT = true;
        }else if((port.length()==0 || port.matches("\\s+")) && proto.equals("HTTP")){
			port = getResources().getString(R.string.defaultHTTPport); 
			VALIDPORT=true;
    	}else if((port.length()==0 || port.matches("\\s+")) && proto.equals("HTTPS")){
    		port = getResources().getString(R.string.defaultHTTPSport); 
			VALIDPORT=true;
    	}else{
    		Toast.makeText(this, String.format(getResources().getString(R.string.badPortError), getResources().getString(R.string.minPort), getResources().getString(R.string.maxPort)),Toast.LENGTH_SHORT).show();
    	}
        
        // An invalid port stops the run here, so no task or dialog is started.
        if(VALIDPORT){
	    	if(proto.equals("TCP")){
				TCPconn();
	    	}else if(proto.equals("UDP")){
				UDPconn();
	    	}else if(proto.equals("HTTP")){
	    		// proto is set to "TCP" only while TCPconn runs. execute calls onPreExecute at
	    		// once, so the dialog says TCP. proto is restored before the task finishes, so
	    		// TCPConnTask.onPostExecute sees HTTP and chains to HTTPconn.
	    		proto = "TCP";
	        	TCPconn();
	    		proto = "HTTP";
	    	}else if(proto.equals("HTTPS")){
	    		proto = "TCP";
	        	TCPconn();
	    		proto = "HTTPS";
	    	}
        }
    }
    
	public void UDPconn(){
		class UDPConnTask extends AsyncTask<Void, Void, Void>{
			
		    @Override
		    protected void onPreExecute() {
		            pDialog = new ProgressDialog(connect.this);
		            pDialog.setMessage("Connecting to "+inputAddress+" over "+proto+" port "+port);
		            pDialog.setTitle(proto+" connect");
		            // Both the button and the dialog's cancel listener call cancel(true), so
		            // onPostExecute skips displayResult whichever way the user closes the dialog.
		            pDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		    				cancel(true);
		    		        pDialog.dismiss();
		    				cancel(true);
		    			}
		            });
		            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							cancel(true);
						}
		            });
		            pDialog.show(); 
		    }

			@Override
			protected Void doInBackground(Void... params) {
				// If cancelled before it starts, the task returns with Result untouched.
				// onPostExecute then only dismisses the dialog and refreshes the autocomplete.
				if(isCancelled())
					return null;
				try {
					// Resolving the host sets VALIDIP. When it fails, the probe loop below is
					// skipped and the unknown-host message is chosen at the end.
					addressObject = InetAddress.getByName(inputAddress);
					VALIDIP = true;
				} catch (UnknownHostException e) {
					VALIDIP = false;
					e.printStackTrace();
				}
				byte[] sendbuf = new byte[0];
				byte[] recvbuf = new byte[0];
				Random random = new Random();
				boolean PORTUNREACH = false;
				
				//Send zero-length byte array to a random high port. If destination is up but port is closed, it will respond with ICMP port unreachable.
				//However this will not work if port is firewalled/stealth/filtered or ICMP responses are blocked.
				//When we get port unreachable we can conclude with certainty 
				//that destination is up and answers on UDP, so the requested port is probed next.
				for(int i=1;i<=3 && PORTUNREACH==false && VALIDIP==true;i++){
					sendbuf = new byte[0];
					udpconnect.remoteaddress = addressObject;
					// nextInt(16383) returns 0..16382, so the probe port falls in 49152..65534.
					// For example, 0 gives 49152 and 16382 gives 65534.
					udpconnect.remoteport = random.nextInt(16383)+49152;
					udpconnect.sendbuf = sendbuf;
					    				
					try{
						recvbuf = udpconnect.connect();
					}catch(SocketTimeoutException e){
						Log.i(getResources().getString(R.string.app_name),"DEST IS DOWN OR ICMP RESPONSES ARE BLOCKED OR NO ROUTE OR ITS OPEN/FILTERED/FIREWALLED");
						e.printStackTrace();
					}catch(PortUnreachableException e){
						Log.i(getResources().getString(R.string.app_name),"UNREACHABLE");
						PORTUNREACH=true;
						e.printStackTrace();
				}catch(IOException e){
						Log.i(getResources().getString(R.string.app_name),"IOEXCEPTION");
						e.printStackTrace();
					}	
				}
				
				// The requested port is tried only after a random port drew "unreachable". At that
				// point an answer means open, "unreachable" means closed, and a timeout leaves
				// open or filtered.
				if(PORTUNREACH){
					sendbuf = new byte[0];
					udpconnect.remoteaddress = addressObject;
					udpconnect.remoteport = Integer.parseInt(port);
					udpconnect.sendbuf = sendbuf;
					try{
						recvbuf = udpconnect.connect();
						// The reply bytes are decoded with the platform default charset and put
						// into the result as the server's response.
						String udpresponse = new String(recvbuf);
						Result = "IP\t:\t"+addressObject.getHostAddress()+"\nPort\t:\t"+port+" "+proto+"\nResult\t:\tDestination is up. Port is open\nResponse\t:\n"+udpresponse;
					}catch(SocketTimeoutException e){
						Log.i(getResources().getString(R.string.app_name),"DEST IS DOWN OR ICMP RESPONSES ARE BLOCKED OR NO ROUTE OR ITS OPEN/FILTERED/FIREWALLED");
						Result = "IP\t:\t"+addressObject.getHostAddress()+"\nPort\t:\t"+port+" "+proto+"\nResult\t:\tPort is possibly open OR filtered/firewalled";
						e.printStackTrace();
					}catch(PortUnreachableException e){
						Log.i(getResources().getString(R.string.app_name),"UNREACHABLE");
						Result = "IP\t:\t"+addressObject.getHostAddress()+"\nPort\t:\t"+port+" "+proto+"\nResult\t:\tDestination is up. Port is closed";
						e.printStackTrace();									
					}catch(IOException e){
						Log.i(getResources().getString(R.string.app_name),"IOEXCEPTION");
						Result = "IP\t:\t"+addressObject.getHostAddress()+"\nPort\t:\t"+port+" "+proto+"\nResult\t:\tIO error on UDP socket";
						e.printStackTrace();									
					}
				}else if (VALIDIP){
					Result = "IP\t:\t"+addressObject.getHostAddress()+"\nPort\t:\t"+port+" "+proto+"\nResult\t:\tDestination down OR no route OR ICMP responses blocked by the network. Cannot determine UDP port status reliably";
				}else{
					Result ="Port\t:\t"+port+" "+proto+"\nResult\t:\t"+getResources().getString(R.string.unknownhosterror1);
				}
				return null;
			}
			
		    @Override
		    protected void onPostExecute(final Void unused) {
		    	if(pDialog!=null){
		            pDialog.dismiss();
		    	}
		        if(!isCancelled())
		        	displayResult();
				// The autocomplete is refreshed even after a cancel.
				updateAutoComplete();
		    }
			
		}
		UDPConnTask UDPconntask = new UDPConnTask();
		UDPconntask.execute();		
	}
	
	public void TCPconn(){
		class TCPConnTask extends AsyncTask<Void, Void, Void>{
			
		    @Override
		    protected void onPreExecute() {
		            pDialog = new ProgressDialog(connect.this);
		            pDialog.setMessage("Connecting to "+inputAddress+" over "+proto+" port "+port);
		            pDialog.setTitle(proto+" connect");
		            pDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		        			pDialog.dismiss();
		    				cancel(true);
		    			}
		            });
		            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							cancel(true);
						}
		            	
		            });
		            pDialog.show();
		    }

			@Override
			protected Void doInBackground(Void... params) {
				if(isCancelled())
					return null;
				try {
					addressObject = InetAddress.getByName(inputAddress);
					VALIDIP = true;
				} catch (UnknownHostException e) {
					VALIDIP = false;
					e.printStackTrace();
				}
				// The connect outcome is recorded in the shared UP and OPEN flags, which
				// onPostExecute later reads to decide whether to go on to HTTP or HTTPS.
				if(VALIDIP){
					tcpconnect.remoteaddress = addressObject;
					tcpconnect.remoteport = Integer.parseInt(port);
					
					try {
						// A successful connect is the only path that sets OPEN.
						tcpconnect.connect();
						UP = true;
						OPEN = true;
					} catch (SocketTimeoutException e) {
						e.printStackTrace();
					} catch(ConnectException e){
						// The ConnectException text decides the host state. A message with
						// "refused" means the host answered and the port is closed, while
						// "unreachable" means the host is down or there is no route. Any other
						// text leaves UP false.
						if(e.getMessage().contains("unreachable")){
							UP = false;
						}else if (e.getMessage().contains("refused")){
							UP = true;
						}
						e.printStackTrace();
					} catch (IOException e){
						e.printStackTrace();
					}
					if(UP && OPEN){
						Result = "IP\t:\t"+addressObject.getHostAddress()+"\nPort\t:\t"+port+" "+proto+"\nResult\t:\tDestination is up. Port is open";
					}else if(UP && !OPEN){
						Result = "IP\t:\t"+addressObject.getHostAddress()+"\nPort\t:\t"+port+" "+proto+"\nResult\t:\tDestination is up. Port is closed";
					}else{
						Result = "IP\t:\t"+addressObject.getHostAddress()+"\nPort\t:\t"+port+" "+proto+"\nResult\t:\tDestination down OR stealth OR no route OR port firewalled/filtered. Cannot determine TCP port status reliably";
					}
				}else{
					Result = "Port\t:\t"+port+" "+proto+"\nResult\t:\t"+getResources().getString(R.string.unknownhosterror1);
				}
				return null;
			}
			
		    @Override
		    protected void onPostExecute(final Void unused) {
		    	if(pDialog!=null){
		            pDialog.dismiss();
		    	}
				// Unlike the other tasks, this one refreshes the autocomplete before showing the
				// result.
				updateAutoComplete();
		        if(!isCancelled()){
		        	displayResult();
		        	// The HTTP or HTTPS fetch starts only after an open TCP port and no cancel.
		        	// proto here is the restored value from connectwrapper, so a plain TCP run
		        	// never chains.
		        	if(UP && OPEN){
		        		if(proto.equals("HTTP")){
		        			HTTPconn();
		        		}
		        		
		        		if(proto.equals("HTTPS")){
		        			HTTPSconn();
		        		}
		        	}
				}
		    }
			
		}
		TCPConnTask TCPconntask = new TCPConnTask();
		TCPconntask.execute();
		
	}
	
	public void HTTPconn(){
	       
        String addressPart = inputAddress;
        // An address for which validateAddress returns 6 or 46 is put in square brackets, so that
        // the colons inside it are not read as a port separator.
        if((tools.validateAddress(inputAddress)==6)||(tools.validateAddress(inputAddress)==46)){
        	addressPart = "["+inputAddress+"]";
        }
        if(!port.equals("80")){
        	addressPart = addressPart+":"+port;
        }
        
		final String link = "http://"+addressPart+restOfTheUrl;
		try {
			// url is a shared static field that the background task reads. When parsing fails it
			// keeps its earlier value, but MALFORMEDURL stops the task from using it.
			url = new URL(link);
		} catch (MalformedURLException e1) {
			Result = "URL : "+link+"\nMalformed URL. Please enter proper URL. Do not enter 'http://'. To specify a port number with an IPv6 address, enclose address in square brackets like this [IPv6_Address]:Port_number";
			MALFORMEDURL = true;
			e1.printStackTrace();
		}
		
		// The task is started even when the URL is malformed. Its background step then does
		// nothing, and onPostExecute shows the message written in the catch block above.
		class HTTPConnTask extends AsyncTask<Void, Void, Void>{
			
		    @Override
		    protected void onPreExecute() {
		            pDialog = new ProgressDialog(connect.this);
		            pDialog.setMessage("Connecting to "+link);
		            pDialog.setTitle(proto+" connect");
		            pDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		        			cancel(true);
		        			pDialog.dismiss();
		    			}
		            });
		            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							cancel(true);
						}
		            	
		            });
		            pDialog.show();
		    }

			@Override
			protected Void doInBackground(Void... params) {
				if(isCancelled())
					return null;
				
				if(!MALFORMEDURL){
					httpconnect.url = url;
					try {
						// httpconnect is set up through its static url field and reports back
						// through static responseCode, responseMessage and responseHeaders. Every
						// branch below reads those fields after connect returns or throws.
						httpconnect.connect();
					} catch (ConnectException e) {
						Result = "URL : "+url.toString()+"\nResponse : "+String.valueOf(httpconnect.responseCode)+" "+httpconnect.responseMessage+"\nCould not connect to URL";
					} catch (SocketTimeoutException e) {
						Result = "URL : "+url.toString()+"\nResponse : "+String.valueOf(httpconnect.responseCode)+" "+httpconnect.responseMessage+"\nTimed out connecting to URL";
					} catch (UnknownHostException e) {
						Result = "URL : "+url.toString()+"\nResponse : "+String.valueOf(httpconnect.responseCode)+" "+httpconnect.responseMessage+"\n"+getResources().getString(R.string.unknownhosterror1);
					} catch (IOException e) {
						Result = "URL : "+url.toString()+"\nResponse : "+String.valueOf(httpconnect.responseCode)+" "+httpconnect.responseMessage+"\nError connecting to URL";
						e.printStackTrace();					
					}
					// A positive response code means the server answered. The header listing then
					// replaces whatever error text the catch blocks wrote. -2 means a catch block
					// above already wrote the cause.
					if(httpconnect.responseCode>0){
						responseH = "URL : "+url.toString()+"\nResponse : "+String.valueOf(httpconnect.responseCode)+" "+httpconnect.responseMessage+"\n\nResponse headers :\n";
						// Each header becomes one line with its values separated by spaces. For
						// example, Content-Type with ["text/html"] becomes "Content-Type :
						// text/html \n".
						for (Map.Entry<String, List<String>> entry : httpconnect.responseHeaders.entrySet()) {
							String key = entry.getKey();
							responseH = responseH.concat(key+" : ");  
							List<String> value = entry.getValue();
							for (int i = 0; i < value.size(); i++) {
								responseH = responseH.concat(value.get(i)+" "); 
							}
							responseH = responseH.concat("\n");
						}
						Result = responseH;
					}else if(httpconnect.responseCode != -2){
						Result = "URL : "+url.toString()+"\nResponse : "+String.valueOf(httpconnect.responseCode)+" "+httpconnect.responseMessage+"\nError connecting to URL";
					}
				}
				return null;
			}
			
		    @Override
		    protected void onPostExecute(final Void unused) {
		    	if(pDialog!=null){
		            pDialog.dismiss();
		    	}

		        if(!isCancelled()){
		        	displayResult();
				}

				// The autocomplete is refreshed whether or not the task was cancelled.
				updateAutoComplete();
		    }
			
		}
		HTTPConnTask HTTPconntask = new HTTPConnTask();
		HTTPconntask.execute();
				
	}
	
	public void HTTPSconn(){
		
        String addressPart = inputAddress;
        if((tools.validateAddress(inputAddress)==6)||(tools.validateAddress(inputAddress)==46)){
        	addressPart = "["+inputAddress+"]";
        }
        if(!port.equals("443")){
        	addressPart = addressPart+":"+port;
        }
        
		final String link = "https://"+addressPart+restOfTheUrl;
		try {
			url = new URL(link);
		} catch (MalformedURLException e) {
			Result = "URL : "+link+"\nMalformed URL. Please enter proper URL. Do not enter 'https://'. To specify a port number with an IPv6 address, enclose address in square brackets like this [IPv6_Address]:Port_number";
			MALFORMEDURL = true;
			e.printStackTrace();
		}

		class HTTPSConnTask extends AsyncTask<Void, Void, Void>{
			
		    @Override
		    protected void onPreExecute() {
		            pDialog = new ProgressDialog(connect.this);
		            pDialog.setMessage("Connecting to "+link);
		            pDialog.setTitle(proto+" connect");
		            pDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		        			cancel(true);
		    				pDialog.dismiss();
		    			}
		            });
		            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							cancel(true);
						}
		            	
		            });
		            pDialog.show();
		    }

			@Override
			protected Void doInBackground(Void... params) {
				if(isCancelled())
					return null;
				// This mirrors the HTTP task but uses httpsconnect's static fields. Its generic
				// IOException text also adds the exception message and cause.
				if(!MALFORMEDURL){
					httpsconnect.url = url;
					try {
						httpsconnect.connect();
					} catch (ConnectException e) {
						Result = "URL : "+url.toString()+"\nResponse : "+String.valueOf(httpsconnect.responseCode)+" "+httpsconnect.responseMessage+"\nCould not connect to URL";
					} catch (SocketTimeoutException e) {
						Result = "URL : "+url.toString()+"\nResponse : "+String.valueOf(httpsconnect.responseCode)+" "+httpsconnect.responseMessage+"\nTimed out connecting to URL";
					} catch (UnknownHostException e) {
						Result = "URL : "+url.toString()+"\nResponse : "+String.valueOf(httpsconnect.responseCode)+" "+httpsconnect.responseMessage+"\n"+getResources().getString(R.string.unknownhosterror1);
					} catch (IOException e) {
						Result = "URL : "+url.toString()+"\nResponse : "+String.valueOf(httpsconnect.responseCode)+" "+httpsconnect.responseMessage+"\nError connecting to URL. "+ e.getMessage() + e.getCause();
						e.printStackTrace();	
					}
					// A positive code means a response arrived even if an exception was also
					// caught. In that case the headers take precedence over the error text. -2
					// means a catch block above already wrote the cause.
					if(httpsconnect.responseCode>0){
						responseH = "URL : "+url.toString()+"\nResponse : "+String.valueOf(httpsconnect.responseCode)+" "+httpsconnect.responseMessage+"\n\nResponse headers :\n";
						// The headers are listed in the order the map's entry set gives them. A
						// header with several values has them all on one line, each followed by a
						// space.
						for (Map.Entry<String, List<String>> entry : httpsconnect.responseHeaders.entrySet()) {
							String key = entry.getKey();
							responseH = responseH.concat(key+" : ");  
							List<String> value = entry.getValue();
							for (int i = 0; i < value.size(); i++) {
								responseH = responseH.concat(value.get(i)+" "); 
							}
							responseH = responseH.concat("\n");
						}
						Result = responseH;
					}else if(httpsconnect.responseCode != -2){
						Result = "URL : "+url.toString()+"\nResponse : "+String.valueOf(httpsconnect.responseCode)+" "+httpsconnect.responseMessage+"\nError connecting to URL";
					}
				}
				return null;
			}
			
		    @Override
		    protected void onPostExecute(final Void unused) {
		    	if(pDialog!=null){
		            pDialog.dismiss();
		    	}
		        // A cancelled task dismisses its dialog and refreshes the autocomplete but never
		        // overwrites what is displayed.
		        if(!isCancelled()){
		        	displayResult();
				}

				updateAutoComplete();
		    }
			
		}
		HTTPSConnTask HTTPSconntask = new HTTPSConnTask();
		HTTPSconntask.execute();
		
	}
	
}

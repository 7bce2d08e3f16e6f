/*
 * Runs neighbour discovery off the UI thread with two AsyncTask kinds: one probes a supplied list
 * of Target objects one by one and fills in a name and, when empty, a MAC address for each
 * reachable one; the other runs a command-line ping to a multicast or broadcast address and parses
 * its output into Target objects. Each task adds itself to scanTab.allAsyncScanTasks in
 * onPreExecute and removes itself when it finishes or is cancelled. Results go to the shared
 * delegateListener and are dropped if it is null at that moment. Both launch helpers use the
 * thread pool executor from Honeycomb on, so several scans can run in parallel.
 */
package com.tallato.ipv6lib;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class neighborhoodScanner {
	/**
	 * Read once when the class loads; doInBackground uses it to read the reachability timeout
	 * string resource.
	 */
	static Context context = ipv6App.getContext();
	public AsyncScanResponse delegateListener=null;

	/**
	 * Chooses a MAC source from tools.validateAddress's result: -1 and 0 give an empty string, 4
	 * looks the IP up in /proc/net/arp, and 6 derives it from the link-local address; any other
	 * value also gives an empty string.
	 */
	private String findMAC(String IP){
		int whichaddress= tools.validateAddress(IP);
		String mac = "";
		if (whichaddress == -1) {return mac;}
		if (whichaddress == 0) {return mac;}
		if (whichaddress == 4) {
			try {
				// The "\\s+" pattern splits ARP table lines on runs of whitespace before the entry
				// for this IP is picked.
				mac= fileParseUtils.getHashMap("/proc/net/arp", 6, 1, 4, "\\s+", 1).get(IP);
				return mac;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// a failed ARP table lookup falls back to the link-local derivation
			mac=IPAddressUtil.getMacFromLinkLocalAddress(IP);
			return mac;
		}
		if (whichaddress == 6) {
			mac=IPAddressUtil.getMacFromLinkLocalAddress(IP);
			return mac;
		}
		return mac;
	}

	/**
	 * Probes each given target in the background and reports the reachable
	 * ones to the delegate listener.
	 *
	 * @param maybealive targets to probe
	 */
	public void ScanIt (ArrayList<Target> maybealive){
		ScanIt sc = new ScanIt();
		// Passes the list as the single varargs element, which doInBackground reads back as
		// maybealiveLists[0].
		ScanItFast(sc, maybealive);
	}
	
	/**
	 * A full pool throws RejectedExecutionException, which is only logged, so that scan never runs
	 * and no result is delivered.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static <T> void ScanItFast(AsyncTask<T, ?, ?> task, T... params) {
	    try {
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	    	} else {
	        task.execute(params);
	    		}
	    } catch (RejectedExecutionException rejected) {
	    	rejected.printStackTrace();
	        Log.d("IPv6","Scan task queue overload 1");
	    } 
	}
	
    /**
     * Each instance keeps its own activeNeighbors list and, like any AsyncTask, can be executed
     * only once, so every scan needs a new instance.
     */
    public class ScanIt extends AsyncTask<ArrayList<Target>, Integer, ArrayList<Target>> {
	
    	private ArrayList<Target> activeNeighbors = new ArrayList<Target>();


		protected void onPreExecute(){
    		scanTab.allAsyncScanTasks.add(this);
        }
    	protected void onCancelled(){    		
    		scanTab.allAsyncScanTasks.remove(this);
    	}
	
    	protected ArrayList<Target> doInBackground(ArrayList<Target>... maybealiveLists) {
    		

			ArrayList<Target> maybealive = maybealiveLists[0];
    		for (int i=0; i<maybealive.size();i++){
		        // Checked once per target, so a cancel stops the loop before the next probe but
		        // not during one; after a cancel AsyncTask calls onCancelled instead of
		        // onPostExecute, so the partial list never reaches the listener.
		        if(isCancelled()){	        	
		        	break;
		        }
		        ProbeWrapper pw = new ProbeWrapper(maybealive.get(i));
		        // The timeout is read and parsed again for every target.
		        pw.reachtimeout = Integer.parseInt(context.getResources().getString(R.string.scanreachabilitytimeoutms));
		        if(pw.testIt()){
		        	Target newT = maybealive.get(i);
		        	String testAddr = newT.getHost();
		        	// A failed name lookup is only logged and leaves the target's name unchanged.
		        	try {newT.setFname(networkUtilities.NamefromIP(InetAddress.getByName(testAddr)));
					} catch (UnknownHostException e) {e.printStackTrace();}
		        	// A MAC already set on the target is kept; only an empty one is looked up.
		        	if (newT.getMacAddress().length() == 0){
				    	String testMac = findMAC(testAddr);
					    newT.setMacAddress(testMac);	
		        	}
			        activeNeighbors.add(newT);
			        Log.d("IPv6","Found a LIVE ONE ! "+testAddr);
		        }
		        
    		}
    		return activeNeighbors;
    	}
    	
    	protected void onProgressUpdate(Integer... progress) {
    	}
    	
        /**
         * Runs on the UI thread; deregisters the task before handing the live list to the
         * listener.
         */
        protected void onPostExecute(ArrayList<Target> t) {      
    		scanTab.allAsyncScanTasks.remove(this);
        	if (delegateListener !=null) delegateListener.scanFinish(t);
        }
    }
    

	public void ScanMulticastOrBroadcast(String bcast, String protid) {

		ScanMulticastOrBroadcast sc = new ScanMulticastOrBroadcast();
		// bcast and protid travel as two String varargs and are read back as job[0] and job[1].
		ScanMulticastOrBroadcastFast(sc, bcast, protid);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static <T> void ScanMulticastOrBroadcastFast(AsyncTask<T, ?, ?> task, T... params) {
	    try {
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	    	} else {
	        task.execute(params);
	    		}
	    } catch (RejectedExecutionException rejected) {
	    	rejected.printStackTrace();
	        Log.d("IPv6","Scan task queue overload 2");
	    } 
	}

	public class ScanMulticastOrBroadcast extends AsyncTask<String, Integer, ArrayList<Target>> {
    	
    	private ArrayList<Target> harvestedFromMcastOrBcast = new ArrayList<Target>();

    	public ScanMulticastOrBroadcast(){};

		protected void onPreExecute(){
    		scanTab.allAsyncScanTasks.add(this);
        }
    	protected void onCancelled(){    		
    		scanTab.allAsyncScanTasks.remove(this);
    	}

    	protected ArrayList<Target> doInBackground(String... job) { 
    		String bcast = job[0];
    		String protid = job[1];
    		// protid must parse as an int; the ping output is turned into Target objects, which
    		// replace the field's initial empty list.
    		harvestedFromMcastOrBcast = networkUtilities.cmdlinePingResultParser(Pinger.cmdlinePing(bcast, Integer.parseInt(protid), 5, 1));
    		return harvestedFromMcastOrBcast;
    	}
    	
    	protected void onProgressUpdate(Integer... progress) {
    	}
    	
        protected void onPostExecute(ArrayList<Target> t) {      
    		scanTab.allAsyncScanTasks.remove(this);
        	if (delegateListener !=null) delegateListener.multicastOrBroadcastScanFinish(t);
        }
    }
}

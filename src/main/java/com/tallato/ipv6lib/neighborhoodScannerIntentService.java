/*
 * Runs reachability scans on the IntentService worker thread, handling one intent at a time: the
 * two static start methods pack either an address list or one address plus a scan policy into an
 * intent, and onHandleIntent dispatches on its action string. For each address that passes a
 * reachability probe, the handlers record it in activeDevices, log its resolved name, then send a
 * fixed NetBIOS query to UDP port 137 through the static fields of udpconnect and log the reply as
 * text. Results stay in the service's list and the log; nothing is returned to the caller.
 */
package com.tallato.ipv6lib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class neighborhoodScannerIntentService extends IntentService {
	/**
	 * Senders and onHandleIntent must use these same constants, since dispatch compares the action
	 * string exactly.
	 */
	private static final String ACTION_SCAN_LIST = "com.tallato.ipv6lib.action.FOO";
	private static final String ACTION_SCAN_ADDRESS = "com.tallato.ipv6lib.action.BAZ";

	/**
	 * Holds a String ArrayList for list scans and a single String for single-address scans, so the
	 * getter used must match the action.
	 */
	private static final String EXTRA_ADDRESS = "com.tallato.ipv6lib.extra.PARAM1";
	private static final String EXTRA_SCAN_POLICY = "com.tallato.ipv6lib.extra.PARAM2";
	/**
	 * Collects every live address found during this service instance's life; entries are never
	 * removed, so an address scanned twice appears twice.
	 */
	private List<String> activeDevices;

	public neighborhoodScannerIntentService() {
		super("neighborhoodScannerService");
		activeDevices = new ArrayList<String>();
	}

	public static void startScanList(Context context, ArrayList<String> addresses) {
		Intent intent = new Intent(context, neighborhoodScannerIntentService.class);
		intent.setAction(ACTION_SCAN_LIST);
		intent.putExtra(EXTRA_ADDRESS, addresses);
		// startService queues the intent; onHandleIntent later runs it on the worker thread.
		context.startService(intent);
	}

	public static void startScanAddress(Context context, String address, String scanPolicy) {
		Intent intent = new Intent(context, neighborhoodScannerIntentService.class);
		intent.setAction(ACTION_SCAN_ADDRESS);
		intent.putExtra(EXTRA_ADDRESS, address);
		intent.putExtra(EXTRA_SCAN_POLICY, scanPolicy);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents and actions matching neither constant fall through with no work.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_SCAN_LIST.equals(action)) {
				handleScanList(intent.getStringArrayListExtra(EXTRA_ADDRESS));
			} else if (ACTION_SCAN_ADDRESS.equals(action)) {
				final String address = intent.getStringExtra(EXTRA_ADDRESS);
				final String scanPolicy = intent.getStringExtra(EXTRA_SCAN_POLICY);
				handleScanAddress(address, scanPolicy);
			}
		}
	}

	/**
	 * Probes each address on the worker thread and sends every live one a NetBIOS name status
	 * query (UDP port 137).
	 */
	private void handleScanList(ArrayList<String> maybealive) {
		// Addresses are probed strictly one after another, each with a fresh probe built with
		// 1000.
		for (int i=0; i<maybealive.size();i++){
			reachabilityProbe rp = new reachabilityProbe(1000);
			// The try sits inside the loop, so an IOException for one address is logged and the
			// loop moves on to the next.
			try {
				if(rp.testIt(maybealive.get(i)))  {
					activeDevices.add(maybealive.get(i));
					Log.d("IPv6","Found a LIVE ONE! "+maybealive.get(i));
					// The name is resolved only for this log line and is not stored.
					Log.d("IPv6","Found a LIVE ONE NAME! "+networkUtilities.NamefromIP(InetAddress.getByName(maybealive.get(i))));
					// handleScanAddress sends the same bytes, so a change here must be copied there.
					byte[] nbquerybytes = new byte[]{
							(byte) 0x80, (byte) 0xf0, // ID
							(byte) 0x00, (byte) 0x10, // Flags
							(byte) 0x00, (byte) 0x01, // Number of records
							(byte) 0x00, (byte) 0x00, 
							(byte) 0x00, (byte) 0x00, 
							(byte) 0x00, (byte) 0x00, 
							(byte) 0x20, (byte) 0x43, (byte) 0x4b, (byte) 0x41, (byte) 0x41, (byte) 0x41, 
							(byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41,
							(byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, 
							(byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41,
							(byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, 
							(byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x00, // end of name
							(byte) 0x00, (byte) 0x21, // Type
							(byte) 0x00, (byte) 0x01, // Class		
					};
					// udpconnect is configured through static fields, so all four must be set
					// before connect() reads them.
					udpconnect.remoteport = 137;
					udpconnect.remoteaddress = InetAddress.getByName(maybealive.get(i));
					udpconnect.sendbuf=nbquerybytes;
					udpconnect.timeout=1000;
					byte[] Nstat = udpconnect.connect();
					// The reply bytes are decoded with the platform default charset for logging
					// only.
					Log.d("IPv6","Found a LIVE ONE NBSTAT! "+new String(Nstat));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}
	
	/**
	 * Probes one address on the worker thread and, when it is live, sends it the same NetBIOS
	 * query.
	 */
	private void handleScanAddress(String maybelive, String scanpolicy) {
		// Does the same probe, record, name log, query and reply log as one pass of
		// handleScanList's loop, for a single address.
		reachabilityProbe rp = new reachabilityProbe(1000);
		try {
			if(rp.testIt(maybelive))  {
				activeDevices.add(maybelive);
				Log.d("IPv6","Found a LIVE ONE! "+maybelive);
				Log.d("IPv6","Found a LIVE ONE NAME! "+networkUtilities.NamefromIP(InetAddress.getByName(maybelive)));
				byte[] nbquerybytes = new byte[]{
						(byte) 0x80, (byte) 0xf0, // ID
						(byte) 0x00, (byte) 0x10, // Flags
						(byte) 0x00, (byte) 0x01, // Number of records
						(byte) 0x00, (byte) 0x00, 
						(byte) 0x00, (byte) 0x00, 
						(byte) 0x00, (byte) 0x00, 
						(byte) 0x20, (byte) 0x43, (byte) 0x4b, (byte) 0x41, (byte) 0x41, (byte) 0x41, 
						(byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41,
						(byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, 
						(byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41,
						(byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, 
						(byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x00, // end of name
						(byte) 0x00, (byte) 0x21, // Type
						(byte) 0x00, (byte) 0x01, // Class		
				};
				// As in handleScanList, the static udpconnect fields must all be set before
				// connect().
				udpconnect.remoteport = 137;
				udpconnect.remoteaddress = InetAddress.getByName(maybelive);
				udpconnect.sendbuf=nbquerybytes;
				udpconnect.timeout=1000;
				byte[] Nstat = udpconnect.connect();
				Log.d("IPv6","Found a LIVE ONE NBSTAT! "+new String(Nstat));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}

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
	private static final String ACTION_FOO = "com.tallato.ipv6lib.action.FOO";
	private static final String ACTION_BAZ = "com.tallato.ipv6lib.action.BAZ";

	private static final String EXTRA_PARAM1 = "com.tallato.ipv6lib.extra.PARAM1";
	private static final String EXTRA_PARAM2 = "com.tallato.ipv6lib.extra.PARAM2";
	/**
	 * Collects every address that either action finds live, for as long as this service instance
	 * exists.
	 */
	private List<String> activeDevices;

	public neighborhoodScannerIntentService() {
		super("neighborhoodScannerService");
		activeDevices = new ArrayList<String>();
	}

	public static void startActionFoo(Context context, ArrayList<String> param1) {
		Intent intent = new Intent(context, neighborhoodScannerIntentService.class);
		intent.setAction(ACTION_FOO);
		intent.putExtra(EXTRA_PARAM1, param1);
		context.startService(intent);
	}

	public static void startActionBaz(Context context, String param1, String param2) {
		Intent intent = new Intent(context, neighborhoodScannerIntentService.class);
		intent.setAction(ACTION_BAZ);
		intent.putExtra(EXTRA_PARAM1, param1);
		intent.putExtra(EXTRA_PARAM2, param2);
		context.startService(intent);
	}

	/**
	 * IntentService delivers intents one at a time on a single worker thread, so activeDevices is
	 * never changed concurrently. Null intents and unknown actions are ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_FOO.equals(action)) {
				final ArrayList<String> param1 = intent.getStringArrayListExtra(EXTRA_PARAM1);
				final String param2 = intent.getStringExtra(EXTRA_PARAM2);
				handleActionFoo(param1);
			} else if (ACTION_BAZ.equals(action)) {
				final String param1 = intent.getStringExtra(EXTRA_PARAM1);
				final String param2 = intent.getStringExtra(EXTRA_PARAM2);
				handleActionBaz(param1, param2);
			}
		}
	}

	/**
	 * Handle action Foo in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionFoo(ArrayList<String> maybealive) {
		// The try sits inside the loop, so an IOException for one address is logged and scanning
		// continues with the next.
		for (int i=0; i<maybealive.size();i++){
			reachabilityProbe rp = new reachabilityProbe(1000);
			try {
				if(rp.testIt(maybealive.get(i)))  {
					activeDevices.add(maybealive.get(i));
					Log.d("IPv6","Found a LIVE ONE! "+maybealive.get(i));
					Log.d("IPv6","Found a LIVE ONE NAME! "+networkUtilities.NamefromIP(InetAddress.getByName(maybealive.get(i))));
					udpconnect uc = new udpconnect();
					// handleActionBaz sends the same bytes, so a change here must be copied there.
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
					// These are static fields of udpconnect and must all be set before connect()
					// is called.
					udpconnect.remoteport = 137;
					udpconnect.remoteaddress = InetAddress.getByName(maybealive.get(i));
					udpconnect.sendbuf=nbquerybytes;
					udpconnect.timeout=1000;
					byte[] Nstat = udpconnect.connect();
					// The reply bytes are decoded with the platform default charset, only for the
					// log line.
					Log.d("IPv6","Found a LIVE ONE NBSTAT! "+new String(Nstat));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}
	
	/**
	 * Handle action Baz in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionBaz(String maybelive, String scanpolicy) {
		reachabilityProbe rp = new reachabilityProbe(1000);
		try {
			if(rp.testIt(maybelive))  {
				activeDevices.add(maybelive);
				Log.d("IPv6","Found a LIVE ONE! "+maybelive);
				Log.d("IPv6","Found a LIVE ONE NAME! "+networkUtilities.NamefromIP(InetAddress.getByName(maybelive)));
				udpconnect uc = new udpconnect();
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

/*
 * Base activity that, on creation, stores the package name and two provider strings in static
 * fields. It warns in a dialog when network or coarse-location permissions are not granted. It
 * shows release notes once whenever the installed version code differs from
 * ipv6Utility.lastVerCode. Its options menu opens dialogs that read and write static settings in
 * ipv6Utility, each with a range check and a reset to a default parsed from string resources.
 * Helpers launch email and browser intents, copy a TextView's text to the clipboard, and lock
 * screen orientation while the activity is in the foreground. onPrepareOptionsMenu relies on
 * who_am_i having been set by onCreate first.
 */
package com.tallato.ipv6lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Activities that extend this class inherit its menu handling and helpers. The public static
 * fields below belong to the class, not to an instance, so every onCreate in the process
 * overwrites the same values.
 */
public class parentActivity extends Activity {


 	// Runtime package name and ping/trace provider names
	public static String who_am_i = "";
	/**
	 * Empty until the first onCreate loads it from R.string.pingTraceProvider; code reading it
	 * earlier sees "".
	 */
	public static String pingTraceProvider = "";
	/**
	 * Loaded from R.string.realPingTraceProvider in onCreate alongside pingTraceProvider; it is
	 * also empty before that.
	 */
	public static String realPingTraceProvider = "";

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // The framework requires super.onCreate to run before any other activity setup.
        super.onCreate(savedInstanceState);

     	// Get runtime package Name
     	who_am_i = getApplicationInfo().packageName;

     	// Load ping/trace provider names from resources
     	pingTraceProvider = getResources().getString(R.string.pingTraceProvider);
     	// Both provider strings are refreshed on every onCreate, so a configuration change reloads
     	// them from the current resources.
     	realPingTraceProvider = getResources().getString(R.string.realPingTraceProvider);

		// Filled by the version lookup below and read by the release-notes check.
		PackageInfo pi = null;

		// Check for network access permissions
        if (getPackageManager().checkPermission(
        	android.Manifest.permission.INTERNET, who_am_i) != PackageManager.PERMISSION_GRANTED ||
        	getPackageManager().checkPermission(
        	android.Manifest.permission.ACCESS_NETWORK_STATE, who_am_i) != PackageManager.PERMISSION_GRANTED ||
        	getPackageManager().checkPermission(
        	android.Manifest.permission.ACCESS_WIFI_STATE, who_am_i) != PackageManager.PERMISSION_GRANTED) {

        	// Display permissions-related dialog
            displayPermissionsDialog (getResources().getString(R.string.noPermissions));
        }

		// Check for location access permission
        if (getPackageManager().checkPermission(
        	android.Manifest.permission.ACCESS_COARSE_LOCATION, who_am_i) != PackageManager.PERMISSION_GRANTED) {

        	// Display permissions-related dialog
            displayPermissionsDialog (getResources().getString(R.string.noLocationPermissions));
		}

        // Check for version change: Examine runtime version Code
 		try {
			// Flags 0 request only the basic PackageInfo fields, which include versionCode and
			// versionName.
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

 		// Example: lastVerCode 0 and installed versionCode 12 means the notes are shown and
 		// lastVerCode becomes 12, so later onCreate calls in the same process skip the dialog
 		// until the stored value differs again.
 		if (ipv6Utility.lastVerCode != pi.versionCode) {
			// Different version code: Display the release notes dialog
				AlertDialog ad = new AlertDialog.Builder(this).create();  
		    	ad.setTitle(getResources().getString(R.string.app_name) + " Release Notes: ");
		    	// Touching outside or pressing back also closes the notes, so the OK button is not
		    	// the only way out.
		    	ad.setCanceledOnTouchOutside(true);
		    	ad.setCancelable(true);
		    	ad.setMessage(getResources().getString(R.string.releaseNotes));  
		    	ad.setButton(
		    		getResources().getString( R.string.ok),
		    		new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		    				// The listener does nothing; an AlertDialog button closes the dialog
		    				// on its own after the click.
		    				return;
							} 
		    			}); 
		    	ad.show();  

		    	// Update lastversionCode to latest
		    	ipv6Utility.lastVerCode= pi.versionCode;
			}
    }


    // Disable auto-rotation, try to hold orientation
    @Override
    protected void onResume() {
        super.onResume();
        // LOCKED keeps whatever orientation is current while the activity is in the foreground.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }
    
    // Re-enable auto-rotation
    @Override
    protected void onPause() {
        super.onPause();
        // UNSPECIFIED hands orientation back to the system when the activity leaves the
        // foreground.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate our menu from the resources
        MenuInflater inflater = getMenuInflater();
        // Adds the items and groups that onPrepareOptionsMenu later adjusts and
        // onOptionsItemSelected handles.
        inflater.inflate(R.menu.options_menu, menu);
        
        // Returning the superclass result, which is true for a normal Activity, lets the menu be
        // displayed.
        return super.onCreateOptionsMenu(menu);
    }

    // Set the version title and hide or remove menu items depending on the app variant.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The version item comes from options_menu, inflated in onCreateOptionsMenu.
        MenuItem item = menu.findItem(R.id.VersionItem);
 		PackageInfo pi = null;

 		// Set menu item's title to app version string
 		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Example: app_name "IPv6 Tool" with versionName "2.1" gives the title "IPv6 Tool
            // v2.1".
            item.setTitle(getResources().getString(R.string.app_name)+" v"+pi.versionName);

 		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

 		// Hide unused menu groups
		menu.setGroupVisible(R.id.healthprobe, false);
		// onPrepareOptionsMenu runs before each display of the menu, so these groups are hidden
		// again every time, whatever state they were left in.
		menu.setGroupVisible(R.id.whois_options, false);
		menu.setGroupVisible(R.id.local_ping_options, false);
		menu.setGroupVisible(R.id.local_trc_options, false);
		menu.setGroupVisible(R.id.dns_lookup_options, false);
        
        // The check is case-insensitive and matches "pro" anywhere in the package name. Removing
        // an item that is already gone does nothing, so repeated calls cause no harm.
        if (who_am_i.toLowerCase().contains("pro")) {
        	// Pro version: remove upsell items
        	menu.removeItem(R.id.DonateSupport);
        	menu.removeItem(R.id.getIPv6_Pro);
        }

       return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
 		// Handle item selection
    		if (item.getItemId() == R.id.PingTTL) { // PingTTL
    		    // Each settings branch below follows the same pattern: prefill an EditText with
    		    // the current value, validate on Ok, and parse the resource default on Reset. Each
    		    // branch returns true to mark the selection as handled.
    		    AlertDialog.Builder alert = new AlertDialog.Builder(parentActivity.this);
				alert.setTitle("Local Ping TTL");
				// Set an EditText view to get user input 
				final EditText inputText = new EditText(this);
				inputText.setHint("Enter TTL between 1 and 255");
				// The number input class offers digits only, with no sign, so a negative value
				// cannot be typed.
				inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
				inputText.setText(String.valueOf(ipv6Utility.PingTTL));
				alert.setView(inputText);

				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Starting from the current value means empty or unparsable text leaves the
					// setting unchanged. A value too large for an int, such as "99999999999", also
					// throws NumberFormatException and is ignored.
					int newValue = ipv6Utility.PingTTL;
					try {
						newValue = Integer.parseInt(inputText.getText().toString());					
					}
					catch (NumberFormatException nfe) {
						// Keep the current value
					}
					// An out-of-range entry is dropped silently. Example: 0 or 300 leaves PingTTL
					// as it was, while 64 is stored.
					if (newValue >= 1 && newValue <= 255) ipv6Utility.PingTTL = newValue;
					dialog.dismiss();
					}
				});

				alert.setNegativeButton("Reset To Default", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The default is kept in a string resource and parsed here; a non-numeric
					// resource would throw NumberFormatException.
					ipv6Utility.PingTTL = Integer.parseInt(getResources().getString(R.string.defaultPingTTL));
					dialog.dismiss();
					}
				});

				alert.show();                  
				return true;
		
			}

    		else
    		if (item.getItemId() == R.id.PingCount) { // PingCount
				AlertDialog.Builder alertpc = new AlertDialog.Builder(this);
				alertpc.setTitle("Local Ping Count");
				// Set an EditText view to get user input 
				final EditText inputTextpc = new EditText(this);
				inputTextpc.setHint("Enter Count between 1 and 100");
				inputTextpc.setInputType(InputType.TYPE_CLASS_NUMBER);
				inputTextpc.setText(String.valueOf(ipv6Utility.PingCount));
				alertpc.setView(inputTextpc);
		
				alertpc.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					int newValuepc = ipv6Utility.PingCount;
					try {
						newValuepc = Integer.parseInt(inputTextpc.getText().toString());					
					}
					catch (NumberFormatException nfepc) {
						// Keep the current value
					}
					// Example: "150" falls outside 1..100, so PingCount is unchanged and the
					// dialog still closes.
					if (newValuepc >= 1 && newValuepc <= 100) ipv6Utility.PingCount = newValuepc;
					dialog.dismiss();
					}
				});
		
				alertpc.setNegativeButton("Reset To Default", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ipv6Utility.PingCount = Integer.parseInt(getResources().getString(R.string.defaultPingCount));
					dialog.dismiss();
					}
				});
		
				alertpc.show();                  
				return true;
		
			}

    		else
    		if (item.getItemId() == R.id.PingSize) { // PingSize
				AlertDialog.Builder alertps = new AlertDialog.Builder(this);
				alertps.setTitle("Local Ping Size");
				// Set an EditText view to get user input 
				final EditText inputTextps = new EditText(this);
				inputTextps.setHint("Enter Bytes between 1 and 65535");
				inputTextps.setInputType(InputType.TYPE_CLASS_NUMBER);
				inputTextps.setText(String.valueOf(ipv6Utility.PingSize));
				alertps.setView(inputTextps);
		
				alertps.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					int newValueps = ipv6Utility.PingSize;
					try {
						newValueps = Integer.parseInt(inputTextps.getText().toString());					
					}
					catch (NumberFormatException nfeps) {
						// Keep the current value
					}
					// The accepted range runs up to 65535, the largest value that fits in an
					// unsigned 16-bit field.
					if (newValueps >= 1 && newValueps <= 65535) ipv6Utility.PingSize = newValueps;
					dialog.dismiss();
					}
				});
		
				alertps.setNegativeButton("Reset To Default", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ipv6Utility.PingSize = Integer.parseInt(getResources().getString(R.string.defaultPingSize));
					dialog.dismiss();
					}
				});
		
				alertps.show();                  
				return true;
		
			}

    		else
    		if (item.getItemId() == R.id.TraceHops) { // TraceHops
				AlertDialog.Builder alertth = new AlertDialog.Builder(this);
				alertth.setTitle("Maximum Trace Hops");
				// Set an EditText view to get user input 
				final EditText inputTextth = new EditText(this);
				inputTextth.setHint("Enter hops between 1 and 30");
				inputTextth.setInputType(InputType.TYPE_CLASS_NUMBER);
				inputTextth.setText(String.valueOf(ipv6Utility.TraceHops));
				alertth.setView(inputTextth);
		
				alertth.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					int newValueth = ipv6Utility.TraceHops;
					try {
						newValueth = Integer.parseInt(inputTextth.getText().toString());					
					}
					catch (NumberFormatException nfeth) {
						// Keep the current value
					}
					// Only hop limits from 1 to 30 are stored; anything else keeps the previous
					// TraceHops.
					if (newValueth >= 1 && newValueth <= 30) ipv6Utility.TraceHops = newValueth;
					dialog.dismiss();
					}
				});
		
				alertth.setNegativeButton("Reset To Default", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ipv6Utility.TraceHops = Integer.parseInt(getResources().getString(R.string.defaultTraceHops));
					dialog.dismiss();
					}
				});
		
				alertth.show();                  
				return true;
		
			}

    		else
    		if (item.getItemId() == R.id.DNSserver) { // ForwardDNS Server
				AlertDialog.Builder alertds = new AlertDialog.Builder(this);
				alertds.setTitle("DNS Server");
				// Set an EditText view to get user input 
				final EditText inputTextds = new EditText(this);
				inputTextds.setHint("Enter DNS server IP");
				// No numeric input type is set here, because addresses contain dots and colons.
				inputTextds.setText(String.valueOf(ipv6Utility.DNSserver));
				alertds.setView(inputTextds);
		
				alertds.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String newValueds = inputTextds.getText().toString();					
					// Only the return codes 6, 4, 46 and -1 from tools.validateAddress are
					// accepted; any other code leaves DNSserver unchanged. The method can be
					// called up to four times on the same text.
					if (tools.validateAddress(newValueds)==6 || tools.validateAddress(newValueds)==4 || tools.validateAddress(newValueds)==46 || tools.validateAddress(newValueds)==-1) 
						ipv6Utility.DNSserver = newValueds;
					dialog.dismiss();
					}
				});
		
				alertds.setNegativeButton("Reset To Default", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ipv6Utility.DNSserver = getResources().getString(R.string.defaultDNSserver);
					dialog.dismiss();
					}
				});
		
				alertds.show();                  
				return true;
		
			}

			else
			if (item.getItemId() == R.id.QueryType) { // DNS Query Type radio choice
    			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);  
    			
    			// set title     
    			dlgAlert.setTitle("DNS Query Type");

    			// The current SupportedQueryTypeIndex is preselected. A tap saves the new index at
    			// once, so closing with back still keeps the last choice tapped.
    			dlgAlert.setSingleChoiceItems(ipv6Utility.SupportedQueryTypeArray, ipv6Utility.SupportedQueryTypeIndex,	new DialogInterface.OnClickListener() {  
    	        	// Remember the selected query type
    	        	public void onClick(DialogInterface dialog, int position) { 
    	        		ipv6Utility.SupportedQueryTypeIndex = position;
					}
    				});

    			dlgAlert.setPositiveButton(
    				"OK",  
    				new DialogInterface.OnClickListener() {  
    				public void onClick(DialogInterface dialog, int which) {  
    					// OK only closes the list, because the choice was already stored on tap.
    					dialog.dismiss();
    					}
    				});  

    			dlgAlert.create().show();  
 
            	return true;

        		}

			else
    		if (item.getItemId() == R.id.WhoisServer) { // WhoisServer
				AlertDialog.Builder alertws = new AlertDialog.Builder(this);
				alertws.setTitle("Whois Server");
				// Set an EditText view to get user input 
				final EditText inputTextws = new EditText(this);
				inputTextws.setHint("Enter Whois server name/IP");
				inputTextws.setText(String.valueOf(ipv6Utility.WhoisServer));
				alertws.setView(inputTextws);
		
				alertws.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String newValuews = inputTextws.getText().toString();					
					// The text is stored as entered, with no validation, so even an empty string
					// replaces WhoisServer.
					ipv6Utility.WhoisServer = newValuews;
					dialog.dismiss();
					}
				});
		
				alertws.setNegativeButton("Reset To Default", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ipv6Utility.WhoisServer = getResources().getString(R.string.defaultWhoisServer);
					dialog.dismiss();
					}
				});
		
				alertws.show();                  
				return true;
		
			}

    		else
    		if (item.getItemId() == R.id.WhoisDepth) { // WhoisDepth
				AlertDialog.Builder alertwd = new AlertDialog.Builder(this);
				alertwd.setTitle("Whois Lookup Depth");
				// Set an EditText view to get user input 
				final EditText inputTextwd = new EditText(this);
				inputTextwd.setHint("Enter Depth between 1 and 10");
				inputTextwd.setInputType(InputType.TYPE_CLASS_NUMBER);
				inputTextwd.setText(String.valueOf(ipv6Utility.WhoisDepth));
				alertwd.setView(inputTextwd);
		
				alertwd.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					int newValuewd = ipv6Utility.WhoisDepth;
					try {
						newValuewd = Integer.parseInt(inputTextwd.getText().toString());					
					}
					catch (NumberFormatException nfewd) {
						// Keep the current value
					}
					// Depth values from 1 to 10 are stored; empty or out-of-range input keeps the
					// current WhoisDepth.
					if (newValuewd >= 1 && newValuewd <= 10) ipv6Utility.WhoisDepth = newValuewd;
					dialog.dismiss();
					}
				});
		
				alertwd.setNegativeButton("Reset To Default", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ipv6Utility.WhoisDepth = Integer.parseInt(getResources().getString(R.string.defaultWhoisDepth));
					dialog.dismiss();
					}
				});
		
				alertwd.show();                  
				return true;
		
			}

			else
			if (item.getItemId() == R.id.preferIPv6Addresses) { // Prefer IPv6 addresses radio choice
				
    			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);  
   
    			// set title     
    			dlgAlert.setTitle("Prefer IPv6 Addresses");
    			
    			// Pre-select current radio choice
    			int current = 0;
    			// Index 0 of YesNoArray stands for true and index 1 for false, matching the cases
    			// in the switch below.
    			if (ipv6Utility.preferIPv6Addr) current = 0;
    			else current = 1;

    			dlgAlert.setSingleChoiceItems(ipv6Utility.YesNoArray, current,	new DialogInterface.OnClickListener() {  
    	        	// Apply the selected preference
    	        	public void onClick(DialogInterface dialog, int position) { 
    	        		// Each case updates the static flag and the JVM system property together,
    	        		// so both always hold the same value after a tap.
    	        		switch(position) {
    	        		// PreferIPv6 set to true
    	        		case 0:
    	        			ipv6Utility.preferIPv6Addr = true;
    	    				// Set Dalvik preferIPv6Addresses
    	    				System.setProperty("java.net.preferIPv6Addresses", String.valueOf(ipv6Utility.preferIPv6Addr));
    	        			break;
    	        		// PreferIPv6 set to false
    	        		case 1:
    	        			ipv6Utility.preferIPv6Addr = false;
    	    				// Set Dalvik preferIPv6Addresses
    	    				System.setProperty("java.net.preferIPv6Addresses", String.valueOf(ipv6Utility.preferIPv6Addr));
    	        			break;
    	        		}
					}
    				});

    			dlgAlert.setPositiveButton(
    				"OK",  
    				new DialogInterface.OnClickListener() {  
    				public void onClick(DialogInterface dialog, int which) {  
    					dialog.dismiss();
    					}
    				});  

    			dlgAlert.create().show();  
            	return true;

        		}

			else

    		if (item.getItemId() == R.id.RestoreDefaults) { // Reset To Global Defaults
				// Resets the static settings in one step, without a confirmation dialog.
				restoreDefaults();
				return true; 
			}

    		else
			if (item.getItemId() == R.id.RateApp) { // Rate our App
				// Opens the rating page built from the package name in the browser.
				RateApp();
				return true; 
			}
			
    		else
			if (item.getItemId() == R.id.getIPv6_Pro) { // Get our Pro IPv6 App
				// GetPro opens R.string.upsellURL in the browser; these items are removed from the
				// menu in the pro variant.
				GetPro();
				return true; 
			}

    		else
			if (item.getItemId() == R.id.SendFeedback) { // Send Feedback EMail
				// Opens an email client addressed to the feedback address.
				sendFeedbackEmail();
				return true; 
			}

    		else
			if (item.getItemId() == R.id.DonateSupport) { // Donate
				// Donate opens the same upsell URL as getIPv6_Pro.
				GetPro();
				return true; 
			}

    		else
			if (item.getItemId() == R.id.PrivacyPolicy) { // View Privacy Policy
				// Opens the privacy policy URL from resources in the browser.
				getPrivacyPolicy();
				return true; 
			}

    		else
    		if (item.getItemId() == R.id.VersionItem) { // Version menu item: show release notes
				// This builds the same release-notes dialog as onCreate but does not change
				// ipv6Utility.lastVerCode.
				AlertDialog ad = new AlertDialog.Builder(this).create();  
		    	ad.setTitle(getResources().getString(R.string.app_name) + " Release Notes: ");
		    	ad.setCanceledOnTouchOutside(true);
		    	ad.setCancelable(true);
		    	ad.setMessage(getResources().getString(R.string.releaseNotes));  
		    	ad.setButton(
		    		getResources().getString( R.string.ok),
		    		new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		    				return;
							} 
		    			}); 
		    	ad.show();
		    	// Unlike the other branches this returns false after showing the dialog, so the
		    	// event is reported as not consumed.
		    	return false;
			
    		}

        // Ids not matched above, including those a subclass adds, go to the default handling.
        return super.onOptionsItemSelected(item); 
    }

    /**
     * Every default is read from a string resource. The numeric ones are parsed with
     * Integer.parseInt, which throws on a malformed resource. PingTrcSourceIndex is reset here
     * although no menu branch in this class edits it.
     */
    public void restoreDefaults()
    {
		ipv6Utility.PingTTL = Integer.parseInt(getResources().getString(R.string.defaultPingTTL));
		ipv6Utility.PingCount = Integer.parseInt(getResources().getString(R.string.defaultPingCount));
		ipv6Utility.PingSize = Integer.parseInt(getResources().getString(R.string.defaultPingSize));
		ipv6Utility.DNSserver = getResources().getString(R.string.defaultDNSserver);
		ipv6Utility.SupportedQueryTypeIndex = Integer.parseInt(getResources().getString(R.string.defaultQueryTypeIndex));
		ipv6Utility.PingTrcSourceIndex = Integer.parseInt(getResources().getString(R.string.defaultPingTrcSourceIndex));
		ipv6Utility.WhoisServer = getResources().getString(R.string.defaultWhoisServer);
		ipv6Utility.WhoisDepth = Integer.parseInt(getResources().getString(R.string.defaultWhoisDepth));
		ipv6Utility.TraceHops = Integer.parseInt(getResources().getString(R.string.defaultTraceHops));
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other text, null
		// included, gives false.
		ipv6Utility.preferIPv6Addr = Boolean.parseBoolean(getResources().getString(R.string.defaultPreferIPv6Addr));

		return;
    	
    }
    
    public void sendFeedbackEmail()
    {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("plain/text");
		// EXTRA_EMAIL takes an array of addresses, so the single feedback address is wrapped in a
		// one-element array.
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.feedbackEmail) });
		i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject_feedback));
    	try {
			// startActivity throws ActivityNotFoundException when no app handles ACTION_SEND; the
			// catch turns that into a short toast.
			startActivity(i);
		}
		catch (ActivityNotFoundException anfe) {
            Toast.makeText(this,"No email provider could be started", Toast.LENGTH_SHORT).show();
		}
    }
    
    public void openUrlInBrowser(String url)
    {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Uri.parse does not check the string, so a malformed URL fails only when the receiving
		// app opens it, or here if no activity matches.
		i.setData(Uri.parse(url));
    	try {
			startActivity(i);
		}
		catch (ActivityNotFoundException anfe) {
            // The toast appears only when no activity can handle ACTION_VIEW for the URI.
            Toast.makeText(this,"No browser could be started", Toast.LENGTH_SHORT).show();
		}
    }

    public void sendUrlInEmail(String title, String url)
    {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("plain/text");
		// The empty recipient array leaves the To field blank for the user to fill in.
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { });
		i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject_news) + title);
		// Example: title "T" and url "U" give a body of the newsEmail text, then "T", then "U",
		// each on its own line.
		i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.newsEmail) + "\n" + title + "\n" + url);
    	try {
			startActivity(i);
		}
		catch (ActivityNotFoundException anfe) {
            // This is the same fallback as sendFeedbackEmail when no app accepts the share intent.
            Toast.makeText(this,"No email provider could be started", Toast.LENGTH_SHORT).show();
		}
    }

    // Open this app's rating page so the user can rate our App
    public void RateApp()
    {
		// The prefix and package name are joined with no separator, so any separator must be at
		// the end of R.string.whoAmIPrefix.
		openUrlInBrowser(getResources().getString(R.string.whoAmIPrefix) + who_am_i);
    
    }

	public void GetPro()
	{
 		openUrlInBrowser(getResources().getString(R.string.upsellURL));

    	return;
	}	
	
	public void getPrivacyPolicy()
	{
		openUrlInBrowser(getResources().getString(R.string.privacy_policy));
	    return;
	}

	public void copyToClipboard(View viewClicked)
	{
		// The parameter is a View, the form a layout onClick handler takes; the cast fails with
		// ClassCastException if the clicked view is not a TextView.
		TextView tv = (TextView) viewClicked;
		
		// Don't copy empty strings to buffer
		if (!tv.getText().toString().matches("(?m)^[ \t]*\r?\n?")) {
            // This is the text-only android.text.ClipboardManager, which setText fills with plain
            // text.
            ClipboardManager clipboard = (ClipboardManager) 
            		this.getSystemService(Context.CLIPBOARD_SERVICE);
            // The text is read again here, not reused from the check above, and replaces the
            // clipboard contents.
            clipboard.setText(tv.getText().toString());
	        Toast.makeText(this,"Text Copied to Clipboard. Long-press to clear display.", Toast.LENGTH_LONG).show();
		}
	}


    // Displays permissions-related errors
    private void displayPermissionsDialog (String message)
    {
        // Both permission checks in onCreate can call this, so two dialogs may be created, one
        // after the other.
        AlertDialog ad = new AlertDialog.Builder(this).create();  
        ad.setTitle(getResources().getString(R.string.permissionsproblem));
        ad.setCanceledOnTouchOutside(true);
        ad.setCancelable(true);
        ad.setMessage(message);  
        ad.setButton(
        	getResources().getString( R.string.ok),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The empty listener leaves closing to the dialog's default button behaviour.
                    return;
                } 
            }); 
        ad.show();  
    }
    
}

/*
 * Provides an Android screen of IPv6/IPv4 network tools: it describes an address literal by its
 * type and bit pattern, pings, traces hop by hop, runs DNS lookups and runs whois queries that
 * follow referrals. Each network action reads the typed address through readAddress into the
 * inherited inputAddress. It then starts an AsyncTask that does the blocking work in its
 * background step and writes into the infospace text view from its UI-thread callbacks.
 * validateAddress gates most paths, and its code (-1, 0, 4, 6 or 46) decides how typeOfAddress,
 * getBinaryRep and the reachability check parse the input. A whois chain runs through the
 * whoisSrv, prevWhoisSrv, whoisOut and currDepth fields, and each finished WhoisTask may start the
 * next one through whoisSubsequent.
 */
package com.tallato.ipv6lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;

public class tools extends userInputActivity {

	/**
	 * Application context taken from ipv6App once, when the class loads; asyncStopper shows its
	 * toast through it rather than through the activity.
	 */
	static Context c = ipv6App.getContext();
	private static Process p;
	private String chosenCommand = "ping";
	private static String pingTraceProvider = ""; 

	/**
	 * Description built by getInfo for the current address; whois clears it and then shows it
	 * above the collected replies.
	 */
	private String addressDescr = "";	
	/**
	 * Raw text of the latest whois reply; WhoisTask clears it before each query, and
	 * whoisSubsequent scans it for a referral.
	 */
	private String whoisOut = "";
	/**
	 * Every whois reply so far, newest first, built by formatWhoisResult.
	 */
	private String whoisLookupResult = "";
	/**
	 * Server for the next whois query; it is empty when no referral was found.
	 */
	private String whoisSrv = "";
	/**
	 * Server asked just before whoisSrv, used to stop a chain that refers back to it.
	 */
	private String prevWhoisSrv = "";
	/**
	 * Number of referrals followed since whois started, compared against ipv6Utility.WhoisDepth.
	 */
	private int currDepth = 0;
	private String hostThatReplied = "";
	
	/**
	 * Set by extractHost when a hop reply comes from the target, which ends the trace loop;
	 * traceLocal resets it so that a new trace does not stop at once.
	 */
	private boolean REACHED = false;
	/**
	 * Progress dialog of the latest whois or DNS task; each onPreExecute replaces it, and
	 * onDestroy dismisses whichever one is current.
	 */
	private ProgressDialog pDialog = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{

		setContentView(R.layout.tools_view);
		super.onCreate(savedInstanceState);
	
		// Pre-fills the address with the first entry of the history.
		inputAddress = ipv6Utility.histArray[0];
		updateAutoComplete();
	
		pingTraceProvider = getResources().getString(R.string.pingTraceProvider);
		realPingTraceProvider = getResources().getString(R.string.realPingTraceProvider);
		
		((TextView)findViewById(R.id.infospace)).
		setOnLongClickListener(new View.OnLongClickListener() {
			
			// Returning false reports the long click as not consumed, after clear has run.
			public boolean onLongClick(View v) 
			{
				clear(v);
				return false;
			}
		});


	} 
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Dismissing here avoids Android reporting a leaked window when the activity is destroyed
		// while a whois or DNS dialog is still showing.
		if (pDialog != null)
		{
			pDialog.dismiss();
		}	
		if (p != null)
		{
			p.destroy();
		}
	}
	
	public void openSettingsMenu(View v)
	{
		openOptionsMenu();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
	
		// All four option groups are made visible each time the menu is about to be shown.
		menu.setGroupVisible (R.id.whois_options, true);
		menu.setGroupVisible (R.id.dns_lookup_options, true);
		menu.setGroupVisible (R.id.local_ping_options, true);
		menu.setGroupVisible (R.id.local_trc_options, true);
		
		return true;
	}	  
	
	public void ReachableOrPingable(String input_linked_addr)
	{
		new ReachableOrPingable().execute(input_linked_addr);
	}
	
	public void pingLocal()
	{
		// readAddress runs first so that the task gets the address currently typed.
		readAddress();
		ReachableOrPingable(inputAddress);
	}
	
	public void traceLocal()
	{
		readAddress();
		// Must be reset before the task starts, or a trace that follows one which reached its
		// target would end before its first hop.
		REACHED = false;
		TraceTask(inputAddress);
	}
	
	
	public void TraceTask(String host)
	{
		new TraceTask().execute(host);
	}
	
	// Picks the replying host out of one ping reply; marks the trace as done once the target answers
	private String extractHost(String line)
	{
		
		// Each reply line is split on whitespace. Only a line that starts with From, or with a
		// number followed by bytes from, counts, and the first such line decides the result.
		Pattern p = Pattern.compile("\n", Pattern.CASE_INSENSITIVE);
		Pattern p1 = Pattern.compile("\\s+", Pattern.CASE_INSENSITIVE);
		String[] input = p.split(line);				
		String hostName = null;
		for (int i = 0; i < input.length; i++)
		{
			
			String[] ss = p1.split(input[i]);
			
			if (ss[0].matches("[Ff][Rr][Oo][Mm]"))
			{

				// With 8 tokens, tokens 1 and 2 are both kept, each passed through
				// storageUtils.removeTrailing with a colon; any other count keeps token 1 alone.
				if (ss.length == 8)
				{
					hostName = storageUtils.removeTrailing(":",ss[1]) + " " + 
						       storageUtils.removeTrailing(":",ss[2]);
					return hostName;
				}
				else
				{
					hostName = storageUtils.removeTrailing(":",ss[1]);
					return hostName;
				}
			 
			}
			else if (ss[0].matches("\\d+") && ss[1].matches("[Bb][Yy][Tt][Ee][Ss]") && ss[2].matches("[Ff][Rr][Oo][Mm]"))
			{
				// A bytes from line means the target itself replied, so the trace loop ends after
				// this hop; the text starts with inputAddress, which TraceTask then uses as the
				// name to look up.
				REACHED = true;
				// With 7 tokens, tokens 3 and 4 follow the address; with any other count only
				// token 3 does.
				if (ss.length == 7)
				{
					hostName = inputAddress + " " + 
							   storageUtils.removeTrailing(":",ss[3]) + " " + 
							   storageUtils.removeTrailing(":",ss[4]);
					return hostName;
				}
				else
				{
					hostName = inputAddress + " " + 
							   storageUtils.removeTrailing(":",ss[3]);
					return hostName;
				}
			}
			else {continue;}
		}
		// With no matching line, as when a hop gives no reply, the result is " * ". TraceTask
		// splits that into an empty first token and falls back to the whole string.
		return  " * ";
	}
	
	public void dnsLookup(View v)
	{
		readAddress();
		
		// Empty input starts no lookup and changes nothing on screen.
		if (!inputAddress.equals(""))
		{
			resolverTask(inputAddress);
		}
	}
	
	public void resolverTask(String addr)
	{
		new resolverTask().execute(addr);
	}
	
	public void getInfo(View v)
	{
		TextView tv = ((TextView)findViewById(R.id.infospace));
		
		tv.setText(addressDescr);
		
		readAddress();
		// i holds a validateAddress code; codes 6, 46 and 4 each build the description from
		// typeOfAddress followed by getBinaryRep.
		int i = validateAddress(inputAddress);

		
		if (i != -1)
		{
			 
			 switch (i)
			 {
			 case 6:addressDescr = typeOfAddress(i, inputAddress) + 
					 			   getBinaryRep(i, inputAddress);break;
			 case 46:addressDescr = typeOfAddress(i, inputAddress) + 
	 			   getBinaryRep(i, inputAddress);break;
			 case 4:addressDescr = typeOfAddress(i, inputAddress) + 
	 			    getBinaryRep(i, inputAddress);break;
			 // Input that is not empty but not an IP literal clears the description and shows two
			 // toasts.
			 case 0:addressDescr = "";
			        Toast.makeText(this, "\"" + inputAddress + "\" Is Invalid IPv6 or IPv4 Format" , Toast.LENGTH_LONG).show();
			        Toast.makeText(this, "Try Ping/Trace/Dig/Whois" , Toast.LENGTH_SHORT).show();
			 break;
			 }
		}
		else  //-1 
		{
			Toast.makeText(this, "Enter an IP address" , Toast.LENGTH_SHORT).show();
		}
		
		
		tv = ((TextView)findViewById(R.id.infospace));
		
		// The trailing newline separates the description from whois replies that WhoisTask places
		// after it.
		if (!addressDescr.equals(""))
			addressDescr = addressDescr.concat("\n");
		
		tv.setText(addressDescr);	
	}
	
	public static String addressDescription(String addr)
	{
		// Builds the same text as getInfo without touching the UI; empty input (-1) matches no
		// case and returns an empty string, like invalid input.
		String apparr = "";
		  int i = validateAddress(addr);
		  switch(i)
		  {
		  case 0: break;
		  case 4:apparr = typeOfAddress(i, addr) + 
		  	    		   getBinaryRep(i, addr);break;
		  case 6:apparr =  typeOfAddress(i, addr) + 
		  				getBinaryRep(i, addr);break;
		  case 46:apparr =  typeOfAddress(i, addr) + 
	  						getBinaryRep(i, addr);break;
				
		  }
		  
		  return apparr;
	}
	
	// -1 empty, 0 invalid, 4 IPv4, 6 IPv6, 46 IPv4-mapped IPv6
	public static int validateAddress(String addr)
	{
		// For an IPv6 literal, the code depends on the length of the array from
		// IPAddressUtil.textToNumericFormatV6: 16 gives 6, 4 gives 46 and any other length gives
		// 0. IPv6 is tested before IPv4.
		if ("".equals(addr))return -1;
		else
		 if (IPAddressUtil.isIPv6LiteralAddress(addr))
		  {
			  if (IPAddressUtil.textToNumericFormatV6(addr).length == 16)return 6;
			  else
			  {
				  if (IPAddressUtil.textToNumericFormatV6(addr).length == 4)return 46;
				  else
					  return 0;
			  }
		  }
		  else if (IPAddressUtil.isIPv4LiteralAddress(addr))
			  {
			  return 4;}
			  
		  else
		  {
			  return 0;
		  }
	}
	
	/**
	 * Builds a multi-line description from the input, a short form from getHostAddress, and a type
	 * line to which each matching property is appended as a word, so one address can gain several
	 * tags. addrType must be a validateAddress code; 0 gives an empty string.
	 */
	public static String typeOfAddress(int addrType, String addr)
	{
		String toa = "";
		
		switch(addrType)
		{
		
		case 0:  break;
	
		case 4:
			
		    // The 4 bytes are wrapped by InetAddress.getByAddress, and its Inet4Address predicates
		    // supply the tags below.
		    byte[] rawBytes4 = IPAddressUtil.textToNumericFormatV4(addr);
		    Inet4Address addrBytes4 = null;
		    try 
		    {
		    	addrBytes4 = (Inet4Address) InetAddress.getByAddress(rawBytes4);
			} 
		    catch (UnknownHostException e1) 
		    {

				e1.printStackTrace();
			}
		    
		    
		    toa = "Your Input\t-\t" + addr + "\n" +
		    	  "Short Form\t-\t" + addrBytes4.getHostAddress() + "\n" +
		    	  "Type\t\t\t-\tIPv4"; 
		    boolean ok = false;
		    
		    if (addrBytes4.isAnyLocalAddress())
		    {
		    	toa = toa.concat(" Local-Wildcard-Any");ok=true;
		    }
		    if (addrBytes4.isLinkLocalAddress())
		    {
		    	toa = toa.concat(" Link-Local");ok=true;
		    }
		    if (addrBytes4.isLoopbackAddress())
			{
		    	toa = toa.concat(" Loopback");ok=true;
			}
		    if (addrBytes4.isMCGlobal())
			{
		    	toa = toa.concat(" Global-Multicast");ok=true;
			}
		    if (addrBytes4.isMCLinkLocal())
			{
		    	toa = toa.concat(" Link-Local-Multicast");ok=true;
			}
		    if (addrBytes4.isMCNodeLocal())
			{
		    	toa = toa.concat(" Node-Local-Multicast");ok=true;
			}
		    if (addrBytes4.isMCOrgLocal())
			{
		    	toa = toa.concat(" Organization-Local-Multicast");ok=true;
			}
		    if (addrBytes4.isMCSiteLocal())
			{
		    	toa = toa.concat(" Site-Local-Multicast");ok=true;
			}
		    if (addrBytes4.isMulticastAddress())
			{
		    	toa = toa.concat(" Multicast");ok=true;
			}
		    if (addrBytes4.isSiteLocalAddress())
			{
		    	toa = toa.concat(" Site-Local-Private");ok=true;
			}
		    
		    if (!ok)toa = toa.concat(" Global-Unicast");
		    
			break;
		case 6:
				
			// Unlike the IPv4 branch, there is no fallback tag here: Global-Unicast comes only
			// from the prefix test isUnicastAddress, and the other prefix checks read the same 16
			// raw bytes.
			byte[] rawBytes = IPAddressUtil.textToNumericFormatV6(addr);
	
			Inet6Address addrBytes = null;
			try 
			{
				addrBytes = (Inet6Address) InetAddress.getByAddress(rawBytes);
			} 
		    catch (UnknownHostException e1) 
		    {

				e1.printStackTrace();
			}
			
			toa = "Your Input\t-\t" + addr + "\n" +
					  "Short Form\t-\t" + addrBytes.getHostAddress() + "\n" +
					  "Type\t\t\t-\tIPv6"; 
			
			if (addrBytes.isSiteLocalAddress())toa = toa.concat(" Site-Local");
			if (addrBytes.isAnyLocalAddress())toa = toa.concat(" Unspecified-Wildcard");
			if (addrBytes.isLinkLocalAddress())toa = toa.concat(" Link-Local");
			if (addrBytes.isLoopbackAddress())toa = toa.concat(" Loopback");
			if (addrBytes.isMCGlobal())toa = toa.concat(" Global-Multicast");
			if (addrBytes.isMCLinkLocal())toa = toa.concat(" Link-Local-Multicast");
			if (addrBytes.isMCNodeLocal())toa = toa.concat(" Node-Local-Multicast");
			if (addrBytes.isMCSiteLocal())toa = toa.concat(" Site-Local-Multicast");
			if (addrBytes.isMCOrgLocal())toa = toa.concat(" Organization-Local-Multicast");
			if (addrBytes.isMulticastAddress())toa = toa.concat(" Multicast");
			
			// teredo
			
			if (isTeredoAddress(rawBytes))toa = toa.concat(" Teredo");
			
			// 6to4
			
			if (is6to4Address(rawBytes))toa = toa.concat(" 6to4");
			
			// 6in4
			
			if (is6in4Address(rawBytes))toa = toa.concat(" 6in4");
			
			// documentation prefix
			
			if (isDocPrefixAddress(rawBytes))toa = toa.concat(" Documentation-Prefix");

			// global unicast
			
			if (isUnicastAddress(rawBytes))toa = toa.concat(" Global-Unicast");
		
			// nat64
			
			if (isNAT64Address(rawBytes))toa = toa.concat(" NAT64");
			
			// unique local unicast
			
			if (isULAddress(rawBytes))toa = toa.concat(" Unique-Local-Unicast");
			
			// ISATAP
			
			if (isISATAPAddress(rawBytes) && (is6to4Address(rawBytes) || 
					  						  addrBytes.isLinkLocalAddress() ||
					  						  addrBytes.isSiteLocalAddress() ||
					  						  isUnicastAddress(rawBytes)
					  						  )
				)
			{
				// The ISATAP tag needs both the pattern that isISATAPAddress tests and one of the
				// four prefix conditions; the address from the last four bytes then follows on its
				// own line, labelled Embed.
				toa = toa.concat(" ISATAP\n" + extractEmbeddedV4FrmV6(rawBytes, "Embed"));
			}
			
			// v4 translated address
			
			if (isIPv4Translated(rawBytes))toa = toa.concat(" IPv4-Translated\n" + extractEmbeddedV4FrmV6(rawBytes, "Xlated"));
			
			// v4 compatible
			
			if (!addrBytes.isLoopbackAddress() && isIPv4Compatible(rawBytes))
				toa = toa.concat(" IPv4-Compatible\n") + extractEmbeddedV4FrmV6(rawBytes, "Compat");

			break;  
		case 46:
				
			// For code 46, validateAddress saw a 4-byte array, so getByAddress yields an
			// Inet4Address and the mapped address is shown in dotted form with no list of tags.
			byte[] rawBytes46 = IPAddressUtil.textToNumericFormatV6(addr);
	
			Inet4Address addrBytes46 = null;
			try 
			{
				addrBytes46 = (Inet4Address) InetAddress.getByAddress(rawBytes46);
			} 
		    catch (UnknownHostException e1) 
		    {

				e1.printStackTrace();
			}
			
			toa = "Your Input\t-\t" + addr + "\n" +
					  "Type\t\t\t-\tIPv6 IPv4-Mapped" + "\n" +
					  "Mapped v4\t-\t" + addrBytes46.getHostAddress();
			
		}
		
		return toa;
		}
	
	/**
	 * Renders each byte as 8 binary digits: the byte becomes two hex digits, which are parsed back
	 * as 0 to 255, printed in binary and left-padded with zeros. Going through hex keeps negative
	 * bytes positive, so byte 0xff prints as 11111111 and byte 0x0a prints as 1010, padded to
	 * 00001010.
	 */
	public static String getBinaryRep(int addrType, String addr)
	{
		String toa = "";
		
		switch(addrType)
		{
		
		case 0:  break;
	
		case 4:
			byte[] ip4bytes = IPAddressUtil.textToNumericFormatV4(addr);
				
			toa = toa.concat("\nBinary\t\t\t-\t");
			
			for (int i = 0; i < ip4bytes.length; i++)
			{
				char[] chars = Hex.encodeHex(new byte[] {ip4bytes[i]});
				String bin = Integer.toBinaryString(Integer.valueOf(new String(chars), 16));
				// A dot follows each of the first three bytes, so an IPv4 address shows as four
				// dotted octets.
				if (i < 3)
				{toa = toa.concat(String.format("%8s", bin).replace(' ', '0') + " . ");}
				else
				{toa = toa.concat(String.format("%8s", bin).replace(' ', '0'));}
			}
			break;
			
		 case 6:
				byte[] ip6bytes = IPAddressUtil.textToNumericFormatV6(addr);
				
				toa = toa.concat("\nBinary\t\t:\n");
				
				for (int i = 0; i < ip6bytes.length; i++)
				{
					char[] chars = Hex.encodeHex(new byte[] {ip6bytes[i]});
					String bin = Integer.toBinaryString(Integer.valueOf(new String(chars), 16));
					
					// Odd indexes up to 13 end a 16-bit group and get a colon, even indexes get a
					// space, and the last byte, index 15, gets nothing, giving eight
					// colon-separated pairs of octets.
					if (i ==1 ||i ==3 ||i ==5 ||i ==7 ||i ==9 ||i ==11 || i ==13)	
					{toa = toa.concat(String.format("%8s", bin).replace(' ', '0') + " : ");}
					
					else if (i ==0 ||i ==2 ||i ==4 ||i ==6 ||i ==8 ||i ==10 || i ==12 || i ==14)	
					{toa = toa.concat(String.format("%8s", bin).replace(' ', '0') + " ");}
					else
					{toa = toa.concat(String.format("%8s", bin).replace(' ', '0'));}
				}
			break;
		 
		 case 46:
				byte[] ip6bytes46 = IPAddressUtil.textToNumericFormatV6(addr);
				
				toa = toa.concat("\nBinary\t\t\t:\t");
				
				// Only four bytes are read, which matches the 4-byte array that validateAddress
				// saw for code 46.
				for (int i = 0; i < 4; i++)
				{
					char[] chars = Hex.encodeHex(new byte[] {ip6bytes46[i]});
					String bin = Integer.toBinaryString(Integer.valueOf(new String(chars), 16));
					
					if (i <3)	
					{toa = toa.concat(String.format("%8s", bin).replace(' ', '0') + " . ");}
					else
					{toa = toa.concat(String.format("%8s", bin).replace(' ', '0'));}
				}
			break;
		}
		
		return toa;
	}
	

	/**
	 * Parses the literal and returns the text that Inet6Address.getHostAddress produces for it;
	 * the input is expected to be a plain IPv6 literal.
	 */
	public static String shortenIPv6(String addr)
	{
		byte[] rawBytes = IPAddressUtil.textToNumericFormatV6(addr);

		Inet6Address addrBytes = null;
		try 
		{
			addrBytes = (Inet6Address) InetAddress.getByAddress(rawBytes);
		} 
	    catch (UnknownHostException e1) 
	    {

			e1.printStackTrace();
		}
		return addrBytes.getHostAddress();
	}

	private static boolean isTeredoAddress(byte[] binr) 
	{
		// Matches when the first four bytes equal this fixed pattern; the other twelve bytes are
		// not looked at.
		byte[] b = new byte[] {0x20,0x01,0,0};
		
		for (int i = 0; i < b.length; i++)
			if (binr[i] != b[i])return false; 
		return true;
	}
	
	private static boolean is6to4Address(byte[] binr)
	{
		// Only the first two bytes are compared.
		byte[] b = new byte[] {0x20,0x02};
		for (int i = 0; i < b.length; i++)
			if (binr[i] != b[i])return false;
		return true;
	}
	
	private static boolean is6in4Address(byte[] binr)
	{
		return false;
	}
	
	private static boolean isNAT64Address(byte[] binr)
	{
		// Uses the same comparison of the first four bytes as isTeredoAddress, with a different
		// pattern.
		byte[] b = new byte[] {0x00,0x64,(byte) 0xFF,(byte) 0x9b};
		for (int i = 0; i < b.length; i++)
			if (binr[i] != b[i])return false;
		return true;
	}

	private static boolean isDocPrefixAddress(byte[] binr)
	{
		byte[] b = new byte[] {0x20,0x01,0x0d,(byte) 0xb8};
		for (int i = 0; i < b.length; i++)
			if (binr[i] != b[i])return false;
		return true;
	}
	
	private boolean isValidDNSname(String l)
	{return true;}
	
	public static boolean isUnicastAddress(byte[] binr)
	{
	/*
	 * 2000::/3
	 */
		byte mask = (byte) 0xe0;
		byte unicastAddrFirstByte = 0x20;
		// The mask keeps the top three bits. Both operands widen to int, so a first byte of 0x2a
		// masks to 0x20 and matches, while 0xfe masks to a negative value and does not.
		boolean v = ((binr[0] & mask) == unicastAddrFirstByte);
		return v;
	}

	private static boolean isULAddress(byte[] binr)
	{
		// fc00::/7

		byte mask = (byte) 0xfe; // Binary 1111 1110
		byte ulAddrFirstByte = (byte) 0xfc; // Binary 1111 1100
		// Both operands are sign-extended bytes, and the compare still works: a first byte of 0xfd
		// (-3) masked with 0xfe (-2) gives -4, which equals 0xfc, while 0xfb gives -6 and fails.
		boolean v = ((binr[0] & mask) == ulAddrFirstByte);
		return v;
	}
	
	public static boolean isIPv4Translated(byte[] binr)
	{
		
		byte[] v4translatedSrchd = new byte[] {0,0,0,0,0,0,0,0,(byte) 0xff,(byte) 0xff,0,0,0,0,0,0};
		byte[] v4translatedBitMask = new byte[] {(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,0,0,0,0};
		// Bytes 1 to 11 are masked with 0xff and so must equal the pattern exactly, and bytes 12
		// to 15 are never compared. A 0xff byte in the pattern and in the input both widen to -1,
		// so the compare holds at those positions.
		for (int i = 1; i < 12; i++)  // the first octet is not checked
			if ((binr[i] & v4translatedBitMask[i]) != v4translatedSrchd[i])return false;
		
		return true;
	}
	
	public static boolean isIPv4Compatible(byte[] binr)
	{
		// binr must hold 16 bytes that do not form an IPv4-mapped address, since getByAddress
		// returns an Inet4Address for a mapped address.
		Inet6Address addrBytes = null;
		try 
		{
			addrBytes = (Inet6Address) InetAddress.getByAddress(binr);
		} 
	    catch (UnknownHostException e1) 
	    {

			e1.printStackTrace();
		}
		if (addrBytes.isIPv4CompatibleAddress())return true;
		
		return false;
	}
	
	public static boolean isISATAPAddress(byte[] binr)
	{
		byte[] isatapSrchd = {0,0,0,0,0,0,0,0,0,0,0x5e,(byte) 0xfe,0,0,0,0};
		byte[] isatapBitMask = {0,0,0,0,0,0,0,0,(byte) 0xff, (byte) 0xff,(byte) 0xff, (byte) 0xff,0,0,0,0};
		// The mask zeroes every byte except 8 to 11, so only those four bytes are compared with
		// the pattern.
		for (int i = 0; i < isatapSrchd.length; i++)
			if ((binr[i] & isatapBitMask[i]) != isatapSrchd[i])return false;
		
		return true;
	}
	
	private static String extractEmbeddedV4FrmV6(byte[] binr, String e)
	{
		// the embedded IPv4 address sits in the last four bytes
		byte[] v4embeded = new byte[] {binr[12],binr[13],binr[14],binr[15]};		
		
		Inet4Address addrBytes = null;
		try 
		{
			addrBytes = (Inet4Address) InetAddress.getByAddress(v4embeded);
		} 
		catch (UnknownHostException e1) 
		{
			e1.printStackTrace();
		}
		
		// Example: last four bytes c0 00 02 01 with the label Embed give Embed v4, a tab, a colon,
		// a tab, then 192.0.2.1.
		return e + " v4\t:\t" + addrBytes.getHostAddress();
	}
	
	public void whois(View v)
	{
		// Every field of the referral chain is reset before the first query, so replies from an
		// earlier whois do not mix in.
		readAddress();
		whoisLookupResult = "";
		whoisSrv = "";
		prevWhoisSrv = "";
		whoisOut = "";
		addressDescr = "";
		currDepth = 0;
		
		TextView tv = ((TextView)findViewById(R.id.infospace));
		
		tv.setText("");
	
		// An IP literal (code 4, 6 or 46) first gets its description through getInfo, which fills
		// addressDescr; the query itself runs for any non-empty input, host names (code 0)
		// included.
		if (validateAddress(inputAddress) > 0)
			getInfo(v);
		
		if (validateAddress(inputAddress) >= 0)
		try
		{
			// The chain starts at the configured ipv6Utility.WhoisServer.
			whoisSrv = ipv6Utility.WhoisServer;
			WhoisTask(inputAddress);
		}
		catch (Exception e)
		{
			Toast.makeText(this, "Problem invoking lookup! Is your network OK?", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

	}
	
	// Follows a referral to another whois server found in the last reply
	public void whoisSubsequent()
	{
		// Saving the current server before clearing it lets WhoisTask.onPostExecute drop a reply
		// when the referral names the server that was just asked.
		prevWhoisSrv = whoisSrv;
		whoisSrv = "";
		String str = "";

		Pattern p = Pattern.compile("\n");
		Pattern p1 = Pattern.compile(":\\s+");
		String[] input = p.split(whoisOut);
		int i = 0;

		// The whole line must match whois: or whois server: followed by a single token, in any
		// letter case; the first matching line wins.
		for (; i < input.length; i++)
			if (input[i].matches("\\s*[wW][hH][oO][Ii][Ss]:\\s*\\S+") ||
				input[i].matches("\\s*[wW][hH][oO][Ii][Ss]\\s*[sS][eE][rR][vV][eE][rR]:\\s*\\S+"))
				{
					str = input[i];
					break;
				}

		// Splitting at a colon followed by whitespace yields the server name: "   whois:
		// whois.example.net" gives "   whois" and "whois.example.net". A line with no space after
		// its colon splits into one piece and leaves whoisSrv empty, which ends the chain, as when
		// no line matched.
		String[] ss = p1.split(str);
		if (ss.length >= 2)
			whoisSrv = ss[1];

		if (!whoisSrv.equals(""))
		{
			try
			{
				// Counts each referral followed; onPostExecute stops following referrals once this
				// reaches ipv6Utility.WhoisDepth.
				currDepth++;
				WhoisTask(inputAddress);
			}			
			catch (Exception e)
			{
				Toast.makeText(this, "Problem invoking lookup! Is your network OK?", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * Connects over TCP to port 43, sends the address and a newline, then reads one byte at a time
	 * until the server closes the stream, appending each byte as the char of the same value.
	 * try-with-resources closes the socket on every exit, and connection errors propagate to the
	 * caller.
	 */
	public String getWhois(String Srv, String addr) throws Exception
	{
		String results = "";
		int c = -1;
		
		try (Socket socket = new Socket (Srv,43))
		{
			// The read timeout comes from a string resource, so a server that never closes ends in an
			// exception. doInBackground catches it, shows it and leaves whoisOut empty, so no referral
			// follows.
			socket.setSoTimeout(Integer.parseInt(ipv6App.getContext().getResources().getString(R.string.whoissockettimeoutms)));
		
			if (socket.isConnected())
			{
				InputStream response = socket.getInputStream();
				OutputStream request = socket.getOutputStream();
				request.write(new String (addr + "\n").getBytes());
				c = response.read();

				while (c != -1)
				{
					results = results + (char) c;
					c = response.read();
				}
			}
			else
			{
				results = "Could Not Open Socket To " + Srv + ":43";
			}
		}

		return results;  
	}

	public void WhoisTask(String s)
	{
		new WhoisTask().execute(s);
	}

	/**
	 * Runs one whois query against whoisSrv per execution; the fields of tools carry state from
	 * one task in a chain to the next.
	 */
	public class WhoisTask extends AsyncTask<String, Void, String> 
	{ 

		private String Error = null;
		Socket socket;
		int c = -1;
		String whoisRes = "";
		@Override
		protected void onPreExecute()
		{
			// Stored in the shared pDialog so that onPostExecute and onDestroy can dismiss it.
			pDialog = new ProgressDialog(tools.this);
			whoisOut = "";
			pDialog.setMessage("Asking " + whoisSrv + "...");
			pDialog.setTitle("Whois");
			pDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface d, int arg1) {
	            	pDialog.dismiss();
	            }
	        });
	        // Runs when the dialog is cancelled, and cancels the task with interruption.
	        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	        {
		        public void onCancel(DialogInterface di)  
		        {
		            WhoisTask.this.cancel(true);
		            if (p != null)
		            {
		            	p.destroy();
		            }
		        }
	        });

	        pDialog.show();
		}
		
		@Override
		protected String doInBackground(String... addr) 
		{
			if (isCancelled())
				return null;
			try {
				// whoisOut is written here on the background thread, then read by
				// formatWhoisResult and whoisSubsequent after onPostExecute runs on the UI thread.
				whoisOut = getWhois(whoisSrv, addr[0]);
			} 
			catch (Exception e) 
			{
				// Keeping only the text of the exception sends the failure to a toast in
				// onPostExecute instead of to the info view.
				Error = e.toString();
				e.printStackTrace();				
			}
		return whoisOut;
	
		}

		
		@Override
		protected void onPostExecute(String result)
		{
			if (pDialog != null)
				pDialog.dismiss();
	
			if (Error != null)
			{
				Toast.makeText(tools.this, Error, Toast.LENGTH_LONG).show();
			}
			else
			if (!isCancelled())
		    {
				// A reply is shown when it is non-empty and the server differs from the one asked
				// before, so a server naming itself ends the chain. Its referral is followed only
				// while currDepth is below WhoisDepth.
				if (!result.equals("") && 
					!prevWhoisSrv.equals(whoisSrv))
				{
					formatWhoisResult(result);
					if (currDepth < ipv6Utility.WhoisDepth)
						whoisSubsequent();
				}

				TextView tv = ((TextView)findViewById(R.id.infospace));
				tv.setText("");
				
				// The view is rewritten from addressDescr and every collected reply rather than
				// appended to, so each finished step shows the whole chain so far.
				tv.setText(addressDescr + whoisLookupResult);
			
				updateAutoComplete();
			}
		}
	
	}
	
	// Prepends the latest reply, without blank lines, to the collected whois output
	private void formatWhoisResult(String node)
	{
		String w = whoisLookupResult;
		// The multiline regex deletes every line that is empty or holds only spaces and tabs,
		// together with its line break. After replies from A and then B, the B block comes first
		// and the A block follows it.
		whoisLookupResult = "\n--- " + whoisSrv + " REPLIED ---\n" + "\n" + whoisOut.replaceAll("(?m)^[ \t]*\r?\n", "");
		whoisLookupResult = "" + whoisLookupResult + "\n";
		whoisLookupResult = whoisLookupResult.concat(w);
	}
	
	
	public void pingDialog(View v)
	{
		readAddress();
		if (!inputAddress.equals(""))
		{
			final CharSequence[] cs = { "This device", "HE.net's router"};
		 
			AlertDialog.Builder iDDialogBuilder = new AlertDialog.Builder(this);
			AlertDialog iDAlertDialog = iDDialogBuilder.create();
		 
			iDDialogBuilder.setTitle("Ping From?");
			
	        iDDialogBuilder.setSingleChoiceItems(cs, -1, new DialogInterface.OnClickListener() {

			    public void onClick(DialogInterface dialog, int item) {

			    	if (item == 0)
		    		{
			    			pingLocal();
		    		}
		    
			    	dialog.dismiss();
			    }
			});
	        
	        iDDialogBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int arg1) {
	               
	            	dialog.dismiss();
	            }
	        });
	        
	        iDAlertDialog = iDDialogBuilder.create();
		 	// The local ping starts at once for any non-empty input.
		 	pingLocal();
		}
	}
	
	public void traceDialog(View v)
	{
		readAddress();
		if (!inputAddress.equals(""))
		{
			final CharSequence[] cs = { "This device", "HE.net's router"};
		 
			AlertDialog.Builder iDDialogBuilder = new AlertDialog.Builder(this);
			AlertDialog iDAlertDialog = iDDialogBuilder.create();
			iDDialogBuilder.setTitle("Trace From?");
	        iDDialogBuilder.setSingleChoiceItems(cs, -1, new DialogInterface.OnClickListener() {

			    public void onClick(DialogInterface dialog, int item) 
			    {
			    	if (item == 0)
		    		{

			    		traceLocal();
		    		}
		    
			    	dialog.dismiss();
			    }
			});
	        
	        iDDialogBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int arg1) {
	               
	            	dialog.dismiss();
	            }
	        });
	        
	        iDAlertDialog = iDDialogBuilder.create();
		 	// The local trace starts at once for any non-empty input.
		 	traceLocal();
		}
	}
	
	public void stopallasyncsButtonListener(View v)
	{
		asyncStopper();
	}
	
	// Cancels running tasks and repeats until none are left
	private void asyncStopper()
	{
		// Removing while counting upward shifts later tasks down, so each pass skips every other
		// entry, and the recursive call catches those. With tasks A, B and C, the first pass
		// cancels A and C, and the second pass cancels B.
		for (int i = 0; i < allAsyncTasks.size(); i++)
		{
			AsyncTask task = allAsyncTasks.get(i);
			task.cancel(true);
			allAsyncTasks.remove(task);
		}
		
		// Goes through the application context c with the text of status 301 from
		// screenUtils.statusMap, and is shown once per pass.
		Toast.makeText(c, screenUtils.statusMap.get("301"), Toast.LENGTH_SHORT).show();
    	SystemClock.sleep(10);
		
		if (allAsyncTasks.size() > 0)
		{
			asyncStopper();
		}
		else
		{
			// The status bar is hidden only after the list is empty.
			findViewById(R.id.statusLayout).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Runs one DNS query through dig.digger with the query type selected in ipv6Utility, then puts
	 * the extracted answer above the raw output.
	 */
	private class resolverTask extends AsyncTask<String, Void, String>
	    {
	       
	        private String Error = null;
	        private String answer = "";

			protected void onPreExecute()
			{
			   pDialog = new ProgressDialog(tools.this);
			   // An empty DNSserver stands for the default resolver, both in this message and in
			   // the choice of arguments below.
			   String server = ipv6Utility.DNSserver.equals("") ? "default DNS server" : ipv6Utility.DNSserver;
			   pDialog.setMessage(
					    			"Looking up " + 
					    			ipv6Utility.SupportedQueryTypeArray[ipv6Utility.SupportedQueryTypeIndex] +
					    			" record for " + 
					    			inputAddress +
					    			" using " + server + " ..."
					    		);
			   pDialog.setTitle("DNS Lookup");
			   
			   pDialog.setButton("Cancel", new DialogInterface.OnClickListener() 
			   {
		            public void onClick(DialogInterface d, int arg1) 
		            {
		            	cancel(true);
		            	pDialog.dismiss();
		            }
		       });
		        
		       pDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		       {
		        public void onCancel(DialogInterface d)
		        {
		            cancel(true);
		        }});

		       pDialog.show();
			}
			
			protected String doInBackground(String... params)
	        {	
				if (isCancelled())
				{
					return null;
				}

				// The branch below picks one of the four argument arrays: with a server set, the
				// first element is @ plus that server, and a PTR query passes -x and the input in
				// place of the name and type.
				String ipType = ipv6Utility.SupportedQueryTypeArray[ipv6Utility.SupportedQueryTypeIndex];
				
				String[] digarrSTReverse = new String[] {"@" + ipv6Utility.DNSserver, "-x", params[0]};
				String[] digarrST = new String[] {"@" + ipv6Utility.DNSserver, params[0], ipv6Utility.SupportedQueryTypeArray[ipv6Utility.SupportedQueryTypeIndex]};
				String[] digarr = new String[] {params[0], ipv6Utility.SupportedQueryTypeArray[ipv6Utility.SupportedQueryTypeIndex]};
				String[] digarrReverse = new String[] { "-x", params[0]};
	            try 
	            {	
	            	if (ipv6Utility.DNSserver.equals(""))
	            	{
		            	if (ipType.equals("PTR"))
		            	{
							Result = dig.digger(digarrReverse);
		            		answer = ParseDigResponse.extractAnswer(Result,ipv6Utility.SupportedQueryTypeArray[ipv6Utility.SupportedQueryTypeIndex]);
			           		// "\n".concat(Result) is evaluated first, so the text reads Answer(s),
			           		// a tab, the answer, a newline, then the full dig output.
			           		Result = "Answer(s):\t" + answer + "\n".concat(Result);
		            	} 
		            	else
		            	{
		            		Result = dig.digger(digarr);
		            		answer = ParseDigResponse.extractAnswer(Result,ipv6Utility.SupportedQueryTypeArray[ipv6Utility.SupportedQueryTypeIndex]);
		            		Result = "Answer(s):\t" + answer + "\n".concat(Result);
		            	}  
	            	}
	            	else 
	            	{
		            	if (ipType.equals("PTR"))
		            	{
		            		Result = dig.digger(digarrSTReverse);
		            		answer = ParseDigResponse.extractAnswer(Result,ipv6Utility.SupportedQueryTypeArray[ipv6Utility.SupportedQueryTypeIndex]);
		            		Result = "Answer(s):\t" + answer + "\n".concat(Result);
		            	} 
		            	else
		            	{
		            		Result = dig.digger(digarrST);
		            		answer = ParseDigResponse.extractAnswer(Result, ipv6Utility.SupportedQueryTypeArray[ipv6Utility.SupportedQueryTypeIndex]);
		            		Result = "Answer(s):\t" + answer + "\n".concat(Result);
		            	}            	
	            	}
	            } 
	            catch (SocketTimeoutException e)
	            {
	            	Result = getResources().getString(R.string.DNSTCPTimeoutResult);
	            	e.printStackTrace();
	            } 
	            catch (UnknownHostException e)
	            {
	            	Result = "Error: ".concat(e.getMessage());
	            	e.printStackTrace();
	            } 
	            catch (IOException e)
	            {
	            	Result = getResources().getString(R.string.DNSIOError).concat(" ")
	            			  .concat(e.getMessage());
	            	e.printStackTrace();
	            } 
	            catch (Exception e)
	            {
	            	Error = getResources().getString(R.string.DNSError).concat(" ").concat(e.getMessage());
	            	e.printStackTrace();
	            } 

				return Result; 
	              
	        }
	 
	        protected void onPostExecute(String result)
	        {  
	        	if (pDialog != null)
	        	{
	        		pDialog.dismiss();
	        	}
	 
	            if (Error != null)
	            {
	                Toast.makeText(tools.this, Error, Toast.LENGTH_SHORT).show();
	            }
	            else
	            if (!isCancelled())
	            {
	            	// A non-empty extracted answer is also copied to the clipboard.
	            	if (!answer.equals(""))
	            	{
		            	ClipboardManager cm = ((ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE));
		            	cm.setText(answer);
		            	Toast.makeText(tools.this, "Answer Copied to Clipboard", Toast.LENGTH_SHORT).show();
	            	}
	            	
	            	displayResult(result);
	            	updateAutoComplete();
	            }
	        }
	 
	    }
	
	/**
	 * Checks reachability through InetAddress.isReachable, then appends the output of the
	 * command-line ping.
	 */
	private class ReachableOrPingable extends AsyncTask<String, Void, String>
    {
       
        private String Error = null;
      
		protected void onPreExecute()
		{
		   super.onPreExecute();
			
		   findViewById(R.id.statusLayout).setVisibility(View.VISIBLE);
		   findViewById(R.id.operationHorizontalProgress).setVisibility(View.GONE);
		   screenUtils.setStatus(findViewById(R.id.statusText), "300", inputAddress);
		   screenUtils.spinnerControl(findViewById(R.id.operationProgress), true);
		   findViewById(R.id.cancelOperationButton).setVisibility(View.VISIBLE);
		   // Registering here lets asyncStopper cancel this task; onCancelled or onPostExecute
		   // removes it again.
		   allAsyncTasks.add(this);
		   
		   screenUtils.scrollMe(tools.this, findViewById(R.id.infoscroll), false);

		   displayUserInput();
		}
		
		@Override
		protected void onCancelled()
		{
			allAsyncTasks.remove(this);
		}
		
		protected String doInBackground(String... params)
        { 	
			if (isCancelled())
			{
				return Result;
			}
			boolean reaches = false;
			// The validateAddress code decides how the input becomes an InetAddress; each
			// isReachable call waits up to 10000 ms.
			int a = validateAddress(params[0]);
			switch (a)
			{
				case 0: if (isValidDNSname(params[0]))
						{
							try 
							{
								// Code 0 is treated as a host name and resolved by getByName
								// before the reachability check.
								reaches = InetAddress.getByName(params[0]).isReachable(10000);
							} 
							catch (UnknownHostException e1) 
							{
								
								Error = String.format(getResources().getString(R.string.unknownhosterror2), 
											 params[0]
											);
								e1.printStackTrace();
							}
							catch (IOException e1)
							{
								Error = "Could not ping " + params[0] + ".  Is Your network OK?";
								e1.printStackTrace();
							}
							catch (SecurityException e)
							{
								Error = getResources().getString(R.string.noPermissions);
								e.printStackTrace();
							}
						}
						else
						{
							screenUtils.updateTextOnUIThread(tools.this, findViewById(R.id.infospace), 
								getResources().getString(R.string.blankInputError),
								false
								);
							inputAddress = "";break;
						}
						break;
				
				// Empty input shows the blank-input message; reaches stays false, and the check on
				// empty input below skips the reachability line.
				case -1: screenUtils.updateTextOnUIThread(tools.this, findViewById(R.id.infospace), 
									getResources().getString(R.string.blankInputError),
									false
									);
						 break;
				
				case 4: byte[] rawBytes4 = IPAddressUtil.textToNumericFormatV4(params[0]);
				
					    Inet4Address addrBytes4 = null;
					    try 
					    {
					    	addrBytes4 = (Inet4Address) InetAddress.getByAddress(rawBytes4);
						} 
					    catch (UnknownHostException e1) 
					    {
							e1.printStackTrace();
						}
					    try 
					    {
							reaches = addrBytes4.isReachable(10000);
						} 
					    catch (IOException e1)
						{
							e1.printStackTrace();
						}
					    catch (SecurityException e)
						{
							Error = getResources().getString(R.string.noPermissions);
							e.printStackTrace();
						}

				    break;
				
				case 6: byte[] rawBytes = IPAddressUtil.textToNumericFormatV6(params[0]);

						Inet6Address addrBytes = null;
						try 
						{
							addrBytes = (Inet6Address) InetAddress.getByAddress(rawBytes);
						} 
					    catch (UnknownHostException e1) 
					    {

							e1.printStackTrace();
						}
					    try 
					    {
					    	reaches = addrBytes.isReachable(10000);
					    } 
					    catch (IOException e) 
					    {

							e.printStackTrace();
						}
					    catch (SecurityException e)
						{
							Error = getResources().getString(R.string.noPermissions);
							e.printStackTrace();
						}	
					    break;
				
				 // IPv4-mapped IPv6 addresses
				case 46: byte[] rawBytes46 = null;
						 
						 // For code 46 the input is an IPv6 literal, and the 4-byte array from
						 // textToNumericFormatV6 makes getByAddress return an IPv4 address; any
						 // failure becomes one generic error.
						 if (IPAddressUtil.isIPv4LiteralAddress(params[0]))
							 rawBytes46 = IPAddressUtil.textToNumericFormatV4(params[0]);
						 else if (IPAddressUtil.isIPv6LiteralAddress(params[0]))
							 rawBytes46 = IPAddressUtil.textToNumericFormatV6(params[0]);

						 try 
						 {
							 reaches = InetAddress.getByAddress(rawBytes46).isReachable(10000);
						 } 
						 catch (Exception  e) 
						 {
							Error = "Cannot process this type of address";
						 }
			
			}
						
			// The reachability line is written before the command-line ping so that it appears
			// above that output.
			if (!isCancelled())
			{
				if (reaches)
				{
					screenUtils.updateTextOnUIThread(tools.this, findViewById(R.id.infospace),
							params[0] + " Is Reachable via API (echo port 7)\n\nCommandline ping result:\n",
						false
						);
				}
				else if (!params[0].equals(""))
				{
					screenUtils.updateTextOnUIThread(tools.this, findViewById(R.id.infospace),
							params[0] + " Is NOT Reachable via API (echo port 7)\n\nCommandline ping result:\n",
						false
						);
				}
			}
			else
			{
				return Result;

			}
			if (!isCancelled())
			{
				screenUtils.updateTextOnUIThread(tools.this, findViewById(R.id.infospace),
					Pinger.cmdlinePing(params[0], ipv6Utility.PingCount, ipv6Utility.PingTTL, ipv6Utility.PingSize), false
					);
			}
			return Result;
        }
 
        protected void onPostExecute(String result)
        {    
        	screenUtils.scrollMe(tools.this, findViewById(R.id.infoscroll), false);    	
        	// Cleanup runs here when the task completes; a cancelled task goes through onCancelled
        	// instead, since AsyncTask calls only one of the two.
        	allAsyncTasks.remove(this);
        	findViewById(R.id.statusLayout).setVisibility(View.GONE);
        	
            if (Error != null)
            {
                Toast.makeText(tools.this, Error, Toast.LENGTH_SHORT).show();
            }
            else
            if (!isCancelled())
            {
            	updateAutoComplete();
            }   
        }
    }

	private class TraceTask extends AsyncTask<String, Integer, String>
    {

		private String Error = null;
		String pingRes = "";
		int hop = 1;
		@Override
		protected void onPreExecute()
		{
			 Log.d("IPv6", "TraceTask onPreExecute start ");

		   findViewById(R.id.statusLayout).setVisibility(View.VISIBLE);
		   findViewById(R.id.statusText).setVisibility(View.GONE);
		   screenUtils.spinnerControl(findViewById(R.id.operationProgress), true);
		   // The bar's maximum is TraceHops and it starts at 0; onProgressUpdate moves it to the
		   // number of each finished hop.
		   screenUtils.progressBarControl(findViewById(R.id.operationHorizontalProgress), ipv6Utility.TraceHops, 0);
		   findViewById(R.id.cancelOperationButton).setVisibility(View.VISIBLE);
		   
		   allAsyncTasks.add(this);
		   
		screenUtils.scrollMe(tools.this, findViewById(R.id.infoscroll), false);
		   
		displayUserInput();

		 Log.d("IPv6", "TraceTask onPreExecute end ");

		}
		
		@Override
		protected void onCancelled()
		{
			allAsyncTasks.remove(this);
			if (p != null)
	    		{
					p.destroy();
	    		}
		}
		
		// Pings with growing TTL, one hop at a time, until the target answers or the hop limit is hit
		@Override
		protected String doInBackground(String... input)
		{
			 Log.d("IPv6", "TraceTask doInBackground start ");
			
		if (isCancelled())
		{
			return " Cancelled";
		}
		
		String head = "Traceroute from this device to " + inputAddress + "\n" +
					   "Max Hops\t:\t" + ipv6Utility.TraceHops + "\n" + 
					   "\n";
		
		screenUtils.updateTextOnUIThread(tools.this, findViewById(R.id.infospace), head, false);
		
		// REACHED is written by extractHost on this same background thread, so the next check of
		// the condition sees it. With TraceHops at 30 and the target replying at hop 5, hops 1 to
		// 5 are printed and then the loop ends.
		for (hop = 1; hop <= ipv6Utility.TraceHops && !REACHED ; hop++)
		{

			Log.d("IPv6", "TraceTask doInBackground FOR LOOP start ");

					if (isCancelled())
					{if (p != null) p.destroy();
					return null;}
					
					// Each probe is one ping, with the hop number in the TTL position (the same
					// argument order as the ping call in ReachableOrPingable) and a size of 1.
					pingRes = Pinger.cmdlinePing(input[0], 1, hop, 1); 
					
					hostThatReplied = extractHost(pingRes);
					// The first token names the host for the reverse lookup. For " * " it is
					// empty, so the whole string is passed instead, and when the target replied it
					// is inputAddress.
					String ping = hostThatReplied.split("\\s+")[0];
					if (ping.length() == 0)
						ping = hostThatReplied;
					screenUtils.updateTextOnUIThread(tools.this, findViewById(R.id.infospace), 
							"[" + hop + "] " + hostThatReplied + " (" + networkUtilities.NamefromIPstring(ping) + ")" + "\n" + "\n",
							false);
					
					publishProgress(hop);
		}		Log.d("IPv6", "TraceTask doInBackground end ");
		// The header is returned as the result, though onPostExecute does not read it.
		return head;
	
		}

		@Override
		protected void onProgressUpdate(Integer... progress)

		{ 

			Log.d("IPv6", "TraceTask onProgressUpdate start ");
			
			if (isCancelled())
				return;
			
			screenUtils.progressBarControl(findViewById(R.id.operationHorizontalProgress), ipv6Utility.TraceHops, progress[0]);
			
			Log.d("IPv6", "TraceTask onProgressUpdate end ");
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			Log.d("IPv6", "TraceTask onPostExecute start ");
			if (Error != null)
	        {
	            Toast.makeText(tools.this, Error, Toast.LENGTH_LONG).show();
	        }
			else
	        if (!isCancelled())
	        {
	            screenUtils.scrollMe(tools.this, findViewById(R.id.infoscroll), false);
	            // Only the path with no error and no cancellation removes the task and hides the
	            // status bar here.
	            allAsyncTasks.remove(this);
	            findViewById(R.id.statusLayout).setVisibility(View.GONE);
	        }
			
			Log.d("IPv6", "TraceTask onPostExecute end ");
		}
 
    }

}

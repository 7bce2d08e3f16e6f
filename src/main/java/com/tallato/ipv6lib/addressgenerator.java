package com.tallato.ipv6lib;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Random;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.net.ntp.TimeStamp;

/**
 * addressgenerator.java
 * 
 * Generates IPv6 unique local address ranges.
 */
public class addressgenerator extends parentActivity 
{

	/**
	 * Merged with L in genAddress: 0xFC | 0x01 = 0xFD in the first byte.
	 */
	private static final byte[] prefix = new byte[]{(byte) 0xFC, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};	// Prefix is always 0xFC followed by zeros
	private static final byte[] L = new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};					// Local bit is always 1
	private byte[] generatedULAddress = null;
	private byte[] randomSubnet = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	public String formattedOutput;			// The output is kept in a field, as it is used in clear and sendemail

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generate_view);
		formattedOutput = "";

		TextView mtextspace = (TextView)findViewById(R.id.textspace);

		/*
		 * Allow the user to clear the contents of text output by long pressing the textarea
		 */
		mtextspace.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				clear(v);
				// Returning false leaves the long click unconsumed, so other long-click handling
				// still runs after the clear.
				return false;
			}
		});
		
	}

	/**
	 * This function sets up the UI for the generation of the address
	 * @param v
	 */
	public void getULAddress(View v)
	{
		genAddress();
		genSubnet();

		TextView mtextspace = (TextView)findViewById(R.id.textspace);

		// 16 bytes become 32 hex characters. Characters 0-2 are byte 0, 2-12 are the 40-bit Global
		// ID, and 12-16 are the subnet. The first 16 characters form the 64-bit range.
		String stringULAddress = new String(Hex.encodeHex(generatedULAddress));
		String ulaRange = stringULAddress.substring(0, 4) + ":" +
			   stringULAddress.substring(4, 8) + ":" +
			   stringULAddress.substring(8, 12) + ":" +
			   stringULAddress.substring(12, 16) + ":XXXX:XXXX:XXXX:XXXX";

		String s = "\n##### New Unicast Local Range #####" + "\n" +
			   "Prefix & L-bit\t\t\t:\t\t" + stringULAddress.substring(0, 2) + "\n" +
			   "Unique Global ID\t\t:\t\t" + stringULAddress.substring(2, 12) + "\n" +
			   "Random Subnet\t\t\t:\t\t" + stringULAddress.substring(12, 16) + "\n" +
			   "Unique IPv6 Range\t\t:\t\t" + ulaRange + "\n" + formattedOutput;

		// The newest range is prepended, so the output lists the most recent first.
		formattedOutput = s;

		mtextspace.setText(formattedOutput);

	}

	/**
	 * This function actually does the the generation of one address
	 */
	private void genAddress()
	{
		Inet6Address a = null;

		/**
		 * Generate a SHA-1 based unique local range. Use the current time as an NTP timestamp and the standard Android ID
		 * as parts of the random seed.
		 */
		Date dt = new Date();
		// NTP 64-bit value: the upper 32 bits are seconds since 1900 and the lower 32 are the
		// fraction.
		long currenttimestamp = (new TimeStamp(dt)).ntpValue();
		
		// ByteBuffer is big-endian by default, so the seconds field fills bytes 0-3.
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.putLong(currenttimestamp);
		byte[] currenttimestampbyte = buffer.array();


		/*
		 * Get the unique device ID
		 */
		String deviceid = Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		
		
		byte[] ANDROID_ID_8 = null;
		
		try {
			// Only the first 8 bytes of this encoding are used below. An ID shorter than 8 bytes
			// cannot fill the buffer.
			ANDROID_ID_8 = deviceid.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (NullPointerException e2) {
			e2.printStackTrace();
			
			String ntString = getResources().getString(R.string.nullEUIerror);		
			Toast.makeText(this, ntString, Toast.LENGTH_SHORT).show();
			// Without a device ID its 8 seed bytes stay zero, and the NTP time alone seeds the hash.
			ANDROID_ID_8 = new byte[8];
		}
		

		/**
		 * Concatenate the NTP time and the phone's unique ID
		 */
		ByteBuffer mbuffer = ByteBuffer.allocate(16);
		// Seed layout: bytes 0-7 are the NTP time and bytes 8-15 are the device ID.
		mbuffer.put(currenttimestampbyte, 0, 8);
		mbuffer.put(ANDROID_ID_8, 0, 8);
		byte[] NTPANDROIDID_16 = mbuffer.array();
		
		/*
		 * Create a SHA1 digest of ntp time concatenated with the android unique ID
		 */
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e2) {
			e2.printStackTrace();
		}
		md.update(NTPANDROIDID_16, 0, 16);
		byte[] SHA1Hash = md.digest();
		

		/*
		 * Get the last 5 bytes of a 20 byte SHA-1 digest
		 */
		ByteBuffer sha1 = ByteBuffer.allocate(20);
		sha1.put(SHA1Hash);
		
		byte[] fivebyte = new byte[16];
		// Position 15 of the 20-byte digest gives bytes 15-19. They are written to fivebyte[1..5],
		// the Global ID positions of the address.
		sha1.position(15);
		sha1.get(fivebyte,1,5);
		
		
		/*
		 * Now concatenate the prefix (0xfd), the L bit, the generated fivebyte and a subnet of 16 bits, generated fresh
		 */
		
		byte[] prefixByte = new byte[16];
		
		genSubnet();

		for (int i = 0; i < 16; i++)
		{
			// The sources occupy separate bytes, except byte 0, where prefix and L combine.
			// Result: byte 0 is 0xFD, bytes 1-5 are the Global ID, bytes 6-7 are the subnet, and
			// bytes 8-15 are zero.
			prefixByte[i] = (byte) (prefix[i] | L[i] | fivebyte[i] | randomSubnet[i]);
		}
		

		
		try {
			// A 16-byte array yields an Inet6Address.
			a = (Inet6Address) Inet6Address.getByAddress(prefixByte);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}

		/**
		 * Store the most recently generated address so that it can be used for output and email
		 */
		generatedULAddress = a.getAddress();
	}
	
	
	
	/**
	 * Generate a new random subnet
	 */
	private void genSubnet()
	{
		int seed = new Random().nextInt();
		
		/*
		 * Generate a new random Subnet everytime a new address is generated
		 */
		randomSubnet = new byte[]{0, 0, 0, 0, 0, 0, (byte) (seed >> 32), (byte) (seed >> 16), 0, 0, 0, 0, 0, 0, 0, 0};
	}
	

	public void clear(View v)
	{
		// Clears the stored text too, so a later email sends only what was generated after the
		// clear.
		formattedOutput = "";
		TextView mtextspace = (TextView)findViewById(R.id.textspace);
		mtextspace.setText(formattedOutput);
	}

	/**
	 * This function allows the app to send the contents of the textspace over email to any provider
	 * @param v
	 */
	public void sendSimpleEmail(View v)
	{
		String generatedAddressString;
		
		//Create a subject line to go into the email
		try {
			// generatedULAddress stays null until getULAddress runs. This catch covers a press
			// before that.
			generatedAddressString = new String(Hex.encodeHex(generatedULAddress));
		} catch (NullPointerException e)
		{
			Toast.makeText(addressgenerator.this, "Please press 'Generate' first", Toast.LENGTH_SHORT).show();
			return;
		}
		String ntString = getResources().getString(R.string.email_subject_gentab);
		// The subject resource is a format string that receives the hex address.
		String emailSubject = String.format(ntString, generatedAddressString); 


		Intent i = new Intent(Intent.ACTION_SEND);

		// Set the Subject and Body of the email
		i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		i.putExtra(Intent.EXTRA_TEXT, formattedOutput); 

		i.setType("plain/text");
		startActivity(i);
	}

}

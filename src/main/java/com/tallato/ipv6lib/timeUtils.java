package com.tallato.ipv6lib;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Time helpers: elapsed time since a timestamp, the current time, and date stamps for file names.
 */
public class timeUtils {
	/**
	 * Resolved once, when the class is first used; res is looked up per instance.
	 */
	static Context c = ipv6App.getContext(); 
	Resources res = c.getResources();

	//=== Elapsed time since the given timestamp, as text
	public static String elapsedTime(Timestamp ts){
		String elapsedTime = "";
		// elapsed time is computed in secs and mins.
		long difference = (System.currentTimeMillis() - ts.getTime()) / 1000;
		
		// Example: a difference of 3725 secs gives mins 62, secs 5, hrs 1, then mins 2. That reads
		// "1 Hrs 2 Mins Ago", and the seconds are dropped.
		long mins = difference / 60;
		long secs = difference % 60;
		long hrs = mins / 60;
		mins = mins % 60;
		
		// A timestamp in the future makes the difference negative, e.g. -5000 ms gives "-5 Secs
		// Ago".
		if (hrs == 0 && mins == 0)  elapsedTime = secs + " Secs Ago";
		else if (hrs == 0) elapsedTime = mins + " Mins Ago";
		else elapsedTime = hrs + " Hrs" + " " + mins + " Mins Ago";
		return elapsedTime;
	}
	
	//=== Elapsed time since the given timestamp, in secs
	public static long elapsedSecs(Timestamp ts){
		long difference = (System.currentTimeMillis() - ts.getTime()) / 1000;
		return difference;
	}
		
	//=== Current Time Stamp	
	public static long currTime() {
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		Log.d("IPv6", "Current time is: " + ts.toLocaleString());
		return ts.getTime(); // milli secs
	}

	//=== Given Time in millisecs
	public static String timestring(Long millisecs) {
		Timestamp ts = new Timestamp(millisecs);
		return ts.toLocaleString() ;
	}

	//=== for filename of format:  12_15_2010
	public static String mdy(){
		Calendar now = new GregorianCalendar(); 	
		// MONTH is zero-based, hence the +1. Fields are not zero-padded, so single-digit months
		// and days give shorter names.
		return String.valueOf((now.get(Calendar.MONTH) + 1)) +"_"+ String.valueOf(now.get(Calendar.DATE)) +"_"+ String.valueOf(now.get(Calendar.YEAR)) ;
	}
	
	//=== for filename of format: 12_15_2010_10_15_1
	public static String mdyhms(){
		// mdy() builds its own Calendar, so the date part and the time part come from two separate
		// clock reads.
		Calendar now = new GregorianCalendar(); 	
		return  timeUtils.mdy() +"_"+ String.valueOf(now.get(Calendar.HOUR_OF_DAY)) +"_"+ String.valueOf(now.get(Calendar.MINUTE)) +"_"+ String.valueOf(now.get(Calendar.SECOND)) ;
	}
}

/*
 * Keeps app settings and files: typed getters and setters over the private SharedPreferences file
 * "PrefsFile", the target list JSON with a fallback to the bundled copy, bracket and suffix
 * helpers for host strings, and reads, writes and trims of files in the app's private directory.
 * All methods share one static context, one settings object and one editor, set up when the class
 * loads. Getters know only the keys they test for and take defaults from string resources. A write
 * that must first create its file deletes matching log and target files older than the stored
 * retention in days.
 */
package com.tallato.ipv6lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class storageUtils {

	public static BufferedWriter out;
	public static BufferedReader reader;
	static Context context = ipv6App.getContext();
	/**
	 * Opened through the application context, so it doesn't depend on any one activity staying
	 * alive.
	 */
	static SharedPreferences settings = context.getApplicationContext().getSharedPreferences("PrefsFile", Context.MODE_PRIVATE);
	/**
	 * One editor serves every save method; each save commits at once, so it also carries any other
	 * edit put on this editor and not yet committed.
	 */
	static SharedPreferences.Editor editor = settings.edit();
	
	public static FilenameFilter logfiles = new FilenameFilter() {
      		 public boolean accept(File dir, String name) {
      			 // String.matches tests the whole name, so log_12_34_5678 matches while
      			 // log_12_34_5678.txt or log_1_2_34 do not.
      			 return name.matches("^log_\\d{1,2}_\\d{1,2}_\\d{4}");
     		 }     
   	};
   	
	public static FilenameFilter targetfiles = new FilenameFilter() {
	     public boolean accept(File dir, String name) {
	    	 // The prefix resource goes into the pattern as regex text and the match covers the
	    	 // whole name, so only the exact name from getDefaultFilename is accepted, never one
	    	 // from getTimestampedFilename.
	    	 return name.matches("^" + context.getResources().getString(R.string.fileprefix) + "targets");
	    }     
	};
   	
   	Resources res = context.getResources();

	/**
	 * Parses the target list held in ipv6App.monitorJsonString; on failure it logs, shows a toast
	 * and uses the bundled resource instead, so null comes back only when both sources fail.
	 */
	public static JSONObject initializeMonitorJsonObjectFromPers()
	{
		JSONObject jobj = null;
		
		try {

			jobj = new JSONObject(ipv6App.monitorJsonString);
			
		} catch (Resources.NotFoundException e) {
			Log.d("IPv6",context.getResources().getString(R.string.targetListInitError));
			Toast.makeText(context,context.getResources().getString(R.string.targetListInitError), Toast.LENGTH_LONG).show();		
			e.printStackTrace();
		} catch (JSONException e) {
			Log.d("IPv6",context.getResources().getString(R.string.targetListInitError));
			Toast.makeText(context,context.getResources().getString(R.string.targetListInitError), Toast.LENGTH_LONG).show();		
			e.printStackTrace();
		}

		// Fall back to the bundled target list
		if(jobj == null){
			jobj  = initializeMonitorJsonObjectFromRes();
		}

		return jobj;
		
	}
	
	public static JSONObject initializeMonitorJsonObjectFromRes()
	{
		JSONObject jobj = null;
		try {

			// Returns null after a toast when the bundled JSON is absent or malformed.
			jobj = new JSONObject(context.getResources().getString(R.string.monitorjson));
			
		} catch (Resources.NotFoundException e) {
			Toast.makeText(context,context.getResources().getString(R.string.targetListInitError), Toast.LENGTH_LONG).show();		
			e.printStackTrace();
		} catch (JSONException e) {
			Toast.makeText(context,context.getResources().getString(R.string.targetListInitError), Toast.LENGTH_LONG).show();		
			e.printStackTrace();
		}

		return jobj;
		
	}
	
	public static TargetList initializeTargetList()
	{
		
		TargetList TL = null;
		try{
			// A JSONException from building the list becomes a toast and a null result.
			TL  = new TargetList(initializeMonitorJsonObjectFromPers());
		} catch (JSONException e) {
			Toast.makeText(context,context.getResources().getString(R.string.targetListInitError), Toast.LENGTH_LONG).show();		
			e.printStackTrace();
		}
		return TL;	
	}
	
	public static void saveTargetList()
	{
		// Uses the key that retrieveString reads back, which falls back to the bundled JSON when
		// unset.
		editor.putString("monitorJsonPersistentString", 
				ipv6App.TL.toJsonString());	
        editor.commit();
	}
	
	/**
	 * Only the nine keys tested below are read; any other key returns 0 without looking at the
	 * stored prefs, even one written with saveInt. Defaults are parsed from string resources, so a
	 * non-integer resource throws NumberFormatException.
	 */
	public static int retrieveInt(String key){
		 	
		if(key.equals("FailureCount")){
			return (settings.getInt(key, Integer.parseInt(context.getString(R.string.startingFailureCount))));
		}
		if(key.equals("focussedTargetPers")){
			return (settings.getInt("focussedTargetPers",Integer.parseInt(context.getString(R.string.focussedTargetDef))));
		}
		if(key.equals("logretention")){
			return(settings.getInt("logretention",Integer.parseInt(context.getString(R.string.logretention))));
		}
		if(key.equals("foregroundprobingintervalms")){
			return(settings.getInt("foregroundprobingintervalms",
					Integer.parseInt(context.getString(R.string.foregroundprobingintervalms))));
		}
		if(key.equals("backgroundprobingintervalms")){
			return(settings.getInt("backgroundprobingintervalms",
					Integer.parseInt(context.getString(R.string.backgroundprobingintervalms))));
		}
		
		if(key.equals("gridrefreshintervalms")){
			return(settings.getInt("gridrefreshintervalms",
					Integer.parseInt(context.getString(R.string.gridrefreshintervalms))));
		}
		if(key.equals("defaultFailureThreshold")){
			return(settings.getInt("defaultFailureThreshold",
					Integer.parseInt(context.getString(R.string.defaultFailureThreshold))));
		}
		if(key.equals("httpprobeconntmout")){
			return(settings.getInt("httpprobeconntmout",
					Integer.parseInt(context.getString(R.string.httpprobeconntmout))));
		}
		if(key.equals("httpprobereadtmout")){
			return(settings.getInt("httpprobereadtmout",
					Integer.parseInt(context.getString(R.string.httpprobereadtmout))));
		}
		return(0);
	}
	
	/**
	 * Knows two keys; any other key gives 0.
	 */
	public static long retrieveLong(String key){
		if(key.equals("postConnChangeSettlingBuffer")){
			return (settings.getLong("postConnChangeSettlingBuffer",Long.parseLong(context.getString(R.string.postConnChangeSettlingBuffer))));
		}
		if(key.equals("connChangeTimestamp")){
			return (settings.getLong("connChangeTimestamp",Long.parseLong(context.getString(R.string.connChangeTimestamp))));
		}
		return(0);
	}
	/**
	 * Any key but the target list key gives the empty string.
	 */
	public static String retrieveString(String key){
		if(key.equals("monitorJsonPersistentString")){
			return(settings.getString("monitorJsonPersistentString",  
					context.getString(R.string.monitorjson))); 
		}	
		return("");
	}
	
	/**
	 * An unknown key returns true rather than false.
	 */
	public static boolean retrieveBoolean(String key){
		 	
		if(key.equals("notifysoundenabled")){
			return (settings.getBoolean("notifysoundenabled",Boolean.parseBoolean(context.getString(R.string.notifysoundenabled))));
		}
		if(key.equals("notifylightenabled")){
			return (settings.getBoolean("notifylightenabled",Boolean.parseBoolean(context.getString(R.string.notifylightenabled))));
		}
		if(key.equals("notifyvibrateenabled")){
			return (settings.getBoolean("notifyvibrateenabled",Boolean.parseBoolean(context.getString(R.string.notifyvibrateenabled))));
		}
		if(key.equals("ProbingEnabled")){
			return (settings.getBoolean("ProbingEnabled",Boolean.parseBoolean(context.getString(R.string.ProbingEnabled))));
		}
		if(key.equals("hasUploadedOnce")){
			// The default is Boolean.parseBoolean of the key's own name, which is false, since
			// only "true" in any letter case parses as true.
			return (settings.getBoolean("hasUploadedOnce",Boolean.parseBoolean("hasUploadedOnce")));
		}
		return(true);
	}

	
	/**
	 * commit writes synchronously and returns whether the write reached storage.
	 */
	public static boolean saveInt(String key, int value){
		editor.putInt(key, value);	
		return(editor.commit());
	}
	public static boolean saveLong(String key, long value){
		editor.putLong(key, value);	
		return(editor.commit());
	}
	public static boolean saveString(String key, String value){
		editor.putString(key, value);	
		return(editor.commit());
	}
	public static boolean saveBoolean(String key, boolean value){
		editor.putBoolean(key, value);	
		return(editor.commit());
	}
	
	/**
	 * Strips every bracket, then wraps the result once: "[[::1]" becomes "::1" and then "[::1]".
	 */
	public static String addSqBrackets(String in){
		
		Log.d("IPv6","Inside addSqBrackets");
		String bare = removeSqBrackets(in);
		String newstring = "[" + bare + "]";
		Log.d("IPv6","Changing " + in + " to " + bare + " to " + newstring.replaceAll("\\[+", "\\[").replaceAll("\\]+", "\\]"));
		newstring = newstring.replaceAll("\\[+", "\\[");
		newstring = newstring.replaceAll("\\]+", "\\]");
		
		return(newstring);
	}
	
	public static String removeSqBrackets(String in){
		
		Log.d("IPv6","Inside removeSqBrackets");
		// Removes brackets anywhere in the string, not only at the ends, so "[::1]:80" becomes
		// "::1:80".
		String newstring = in.replaceAll("\\[+", "");
		newstring = 	   newstring.replaceAll("\\]+", "");
		Log.d("IPv6","Changing " + in + " to " + newstring);
		return(newstring);
		
	}
	
	/**
	 * s is the suffix and target the text to trim; one copy is cut, so removeTrailing(".",
	 * "host.lan.") gives "host.lan", and a target that IPAddressUtil takes as an IPv4 or IPv6
	 * literal comes back unchanged.
	 */
	public static String removeTrailing(String s, String target){   
		
		if((target.endsWith(s)) && (!IPAddressUtil.isIPv6LiteralAddress(target)) && (!IPAddressUtil.isIPv4LiteralAddress(target)))
			return(target.substring(0, target.length() - s.length())); 
		else
			return(target);
	
	}
	
	/**
	 * MODE_PRIVATE replaces an existing file, so this both creates a file and empties one;
	 * trimFile depends on the emptying.
	 */
	public static void createFileOnDevice(String fname) throws IOException{
		//Create file on device with write permission for this app. 
		FileOutputStream fin = context.openFileOutput(fname, Context.MODE_PRIVATE);
		fin.close();
	}
	
	public static void writeToFile(String fname, String towrite, int mode) throws IOException{
			
		// The retention sweep runs only when this write has to create the file.
		if(!fileExists(fname)){
			createFileOnDevice(fname);
			removeFilesOlderThan(retrieveInt("logretention"));
		}
			
		// mode decides the effect: MODE_APPEND adds to the end, MODE_PRIVATE replaces the
		// contents.
		FileOutputStream fin = context.openFileOutput(fname, mode);
		byte[] byteswrite = towrite.getBytes();
		fin.write(byteswrite);
		fin.close();
		
	
	}
	
	/**
	 * Scans the private directory for the exact name and returns 0 when no file has it; the long
	 * length is narrowed to int.
	 */
	public static int lenOf(String flnm){
		File path = context.getFilesDir();
		File[] f = path.listFiles();
		int flen = 0;
		
		for(int fcntr = 0; fcntr < f.length; fcntr++){
			
			if(f[fcntr].getName().equals(flnm))
				flen = (int) f[fcntr].length();
		
		}
		
		return(flen);
		
	}
	
	public static String readFromFile(String fname, int buffsize)throws IOException{
		
		fileExists(fname);
		
		// A single read fills at most buffsize bytes; bytes it leaves unfilled stay zero and are
		// part of the returned string, and a missing file throws FileNotFoundException from
		// openFileInput.
		byte[] fileread = new byte[buffsize];
		FileInputStream fread = context.openFileInput(fname);
		fread.read(fileread);
		fread.close();
		
		return(new String(fileread));			
	}
	
	/**
	 * Keeps the last maxallowed bytes, the newest entries. The read must come before
	 * createFileOnDevice, because that call empties the file. The file still exists when
	 * writeToFile runs, so no retention sweep happens here.
	 */
	public static void trimFile(String flnm, int maxallowed) throws IOException{
		
	 String lastentries = readFromFile(flnm, lenOf(flnm));
	 // With 1000 characters read and maxallowed 300, substring(700) keeps the last 300; text
	 // shorter than maxallowed is kept whole because of Math.max.
	 lastentries = lastentries.substring(Math.max(0, lastentries.length() - maxallowed));
     createFileOnDevice(flnm);
	 writeToFile(flnm, lastentries, Context.MODE_APPEND);
	}

	
	private static boolean fileExists(String fname) throws IOException{
		
		boolean exists = false;

		// fileList names only the files in the app's private directory.
		Set<String> fileList = new HashSet<String>(Arrays.asList(context.fileList()));
		if (fileList.contains(fname)){
			Log.d("IPv6","Log Exists!");
			exists = true;
		}else{
			Log.d("IPv6","Log DOES NOT Exist!");
		}
			
		return(exists);
	}
	
	 private static void removeFilesOlderThan(int ndaysago){
			
		File path = context.getFilesDir();
		File[] logs = path.listFiles(logfiles);
		
		for(int fcntr = 0; fcntr < logs.length; fcntr++){
			// 1000L makes the day length a long, so ndaysago times 86,400,000 doesn't overflow
			// int: 30 days gives 2,592,000,000, beyond Integer.MAX_VALUE. A file last modified
			// longer ago than that span is deleted.
			if(((timeUtils.currTime() - logs[fcntr].lastModified())) > ndaysago*(1000L * 60 * 60 * 24)){
				Log.d("IPv6","Deleting old log " + logs[fcntr].getName());
				logs[fcntr].delete();
			}
		}
		
		// Only the untimestamped target file passes this filter.
		File[] tfiles = path.listFiles(targetfiles);
		
		for(int fcntr = 0; fcntr < tfiles.length; fcntr++){
			if(((timeUtils.currTime() - tfiles[fcntr].lastModified())) > ndaysago*(1000L * 60 * 60 * 24)){
				Log.d("IPv6","Deleting old target files " + tfiles[fcntr].getName());
				tfiles[fcntr].delete();
			}
		}
		
	 }
	 
	 public static String getDefaultFilename(){
		 	
		 // This is the name the targetfiles filter accepts.
		 String default_filename = context.getResources().getString(R.string.fileprefix) + "targets";
		 return(default_filename);
		 
	 }

	 public static String getTimestampedFilename(){
		 
		 // The "_" and mdyhms suffix keep these names out of the targetfiles filter, so the
		 // retention sweep leaves them.
		 String timestamped_filename = context.getResources().getString(R.string.fileprefix) + "targets" + 
		 "_" + timeUtils.mdyhms();
		 return(timestamped_filename); 
		 
	 }

}

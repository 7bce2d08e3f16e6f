/*
 * Tab activity that loads the app's saved settings into public static fields when it is created,
 * applies the IPv6 preference to name resolution, and opens six tabs that each host another
 * activity. Other code reads and changes those statics, and onStop writes most of them back to the
 * same preference file. StringToArray and ArrayToString convert between the stored strings and
 * arrays: history entries are separated by spaces, and ping and trace sources by pipes.
 * addHistoryItem puts a new entry at the front of histArray and drops the last one through
 * shiftQueue.
 */
package com.tallato.ipv6lib;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.WindowManager;
import android.widget.TabHost;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class ipv6Utility extends     TabActivity {
        
    static final int MAXRTRS = 32;
    /**
     * Parsed from a string resource when the class is first loaded, so ipv6App must already hold a
     * context by then; a non-numeric value makes class initialization fail.
     */
    static final int MAXHISTORY = Integer.parseInt(ipv6App.getContext().getResources().getString(R.string.historylistsize)); 
    /**
     * onCreate replaces this with the split stored history, which can be shorter than MAXHISTORY;
     * after the first addHistoryItem it has exactly MAXHISTORY slots, and the unused ones are
     * null.
     */
    public static String[] histArray = new String[MAXHISTORY];
    static final int SUPPORTEDQUERYTYPES = Integer.parseInt(ipv6App.getContext().getResources().getString(R.string.supportedquerytypes));

    static String histString = "";
    public static String[] SupportedQueryTypeArray = new String[10];
    public static String SupportedQueryTypeString = "";
    /**
     * Stored pipe-separated; at most MAXRTRS entries survive loading.
     */
    public static String[] PingTrcSourcesArray = new String[MAXRTRS];
    static String PingTrcSourcesString = "";
    public static String[] YesNoArray = new String[2];
    public static String[] supportedQryTypes;
    
    public static int SupportedQueryTypeIndex, PingCount, PingSize, PingTrcSourceIndex, PingTTL, WhoisDepth, TraceHops, lastVerCode;
    public static String DNSserver, WhoisServer;
    public static boolean preferIPv6Addr;
    public static final String PREFS_NAME = "PrefsFile";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.main);

      // Just to make the text editor disappear as soon as I loadup.
      this.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      
      Resources resources = getResources();
      SharedPreferences prefs =   getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      histString= prefs.getString("histPersistentString", getResources().getString(R.string.sampleHistStr));
      // Splits on single spaces and keeps at most MAXHISTORY entries.
      histArray = StringToArray(histString," ",MAXHISTORY);
      SupportedQueryTypeString = prefs.getString("SupportedQryTypePersistent",getResources().getString(R.string.defaultSupportedQueryTypes));
      SupportedQueryTypeArray = StringToArray(SupportedQueryTypeString," ",SUPPORTEDQUERYTYPES);
      SupportedQueryTypeIndex = prefs.getInt("SupportedQueryTypeIndexPersistent", Integer.parseInt(getResources().getString(R.string.defaultQueryTypeIndex)));
      PingTrcSourcesString = prefs.getString("PingTrcSourcesPersistent",getResources().getString(R.string.defaultPingTrcSources));
      // The pipe is escaped because StringToArray compiles the separator as a regular expression,
      // while onStop joins with a plain "|".
      PingTrcSourcesArray = StringToArray(PingTrcSourcesString, "\\|", MAXRTRS);
      PingTrcSourceIndex = prefs.getInt("PingTrcSourceIndexPersistent", Integer.parseInt(getResources().getString(R.string.defaultPingTrcSourceIndex)));
      PingTTL = prefs.getInt("PingTTLPersistent", Integer.parseInt(getResources().getString(R.string.defaultPingTTL)));
      PingCount = prefs.getInt("PingCountPersistent", Integer.parseInt(getResources().getString(R.string.defaultPingCount)));
      PingSize = prefs.getInt("PingSizePersistent", Integer.parseInt(getResources().getString(R.string.defaultPingSize)));
      DNSserver = prefs.getString("DNSserverPersistent", getResources().getString(R.string.defaultDNSserver));
      WhoisServer = prefs.getString("WhoisServerPersistent", getResources().getString(R.string.defaultWhoisServer));
      WhoisDepth = prefs.getInt("WhoisDepthPersistent", Integer.parseInt(getResources().getString(R.string.defaultWhoisDepth)));
      TraceHops = prefs.getInt("TraceHopsPersistent", Integer.parseInt(getResources().getString(R.string.defaultTraceHops)));
      // Boolean.parseBoolean yields false for any default text other than "true" in any letter
      // case.
      preferIPv6Addr    = prefs.getBoolean("preferIPv6AddrPersistent", Boolean.parseBoolean(getResources().getString(R.string.defaultPreferIPv6Addr))) ;
      YesNoArray = StringToArray(getResources().getString(R.string.YesNoString),"\\ ",2);
      
      // This will tell the system prefer IPv6 (if it has any) to the IPv4 for any name resolution
      System.setProperty("java.net.preferIPv6Addresses", String.valueOf(preferIPv6Addr));  
      // Only read here and saved in onStop.
      lastVerCode = prefs.getInt("lastVerCode", Integer.parseInt(getResources().getString(R.string.lastVerCode)));

      TabHost tabHost = getTabHost(); // The activity TabHost

      TabHost.TabSpec spec;  
      Intent intent;  // Reusable Intent for each tab
 
      // Entry i of R.array.tabs gives both the tag and the label of tab i, so the array needs at
      // least six entries; tabs appear in the order they are added.
      spec = tabHost.newTabSpec(resources.getStringArray(R.array.tabs)[0]).setIndicator(resources.getStringArray(R.array.tabs)[0],
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_tab_scan, null));
      intent = new Intent().setClass(this, scanTab.class);   
      spec.setContent(intent);   
      tabHost.addTab(spec);   
      // Do the same for the other tabs   
      spec = tabHost.newTabSpec(resources.getStringArray(R.array.tabs)[1]).setIndicator(resources.getStringArray(R.array.tabs)[1],
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_tab_tools2, null));
      intent = new Intent().setClass(this, tools.class);   
      spec.setContent(intent);   
      tabHost.addTab(spec);
      spec = tabHost.newTabSpec(resources.getStringArray(R.array.tabs)[2]).setIndicator(resources.getStringArray(R.array.tabs)[2],
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_tab_connect3, null));
      intent = new Intent().setClass(this, connect.class);   
      spec.setContent(intent);   
      tabHost.addTab(spec);
      spec = tabHost.newTabSpec(resources.getStringArray(R.array.tabs)[3]).setIndicator(resources.getStringArray(R.array.tabs)[3],
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_tab_myv62, null));
      intent = new Intent().setClass(this, myv6interfaces.class);   
      spec.setContent(intent);   
      tabHost.addTab(spec);
      spec = tabHost.newTabSpec(resources.getStringArray(R.array.tabs)[4]).setIndicator(resources.getStringArray(R.array.tabs)[4],
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_tab_types2, null));
      intent = new Intent().setClass(this, typesOfv6.class);   
      spec.setContent(intent);   
      tabHost.addTab(spec);      
      spec = tabHost.newTabSpec(resources.getStringArray(R.array.tabs)[5]).setIndicator(resources.getStringArray(R.array.tabs)[5],
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_tab_news, null));
      intent = new Intent().setClass(this, v6news.class);   
      spec.setContent(intent);   
      tabHost.addTab(spec);
    }
    

    @Override
    protected void onStop()
    {
        super.onStop();

        // We need an Editor object to make preference changes.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Joined with single spaces, so an entry holding a space, such as "a b", comes back as two
        // entries on the next load.
        editor.putString("histPersistentString", ArrayToString(histArray, " ", MAXHISTORY));
        editor.putString("PingTrcSourcesPersistent", ArrayToString(PingTrcSourcesArray, "|", MAXRTRS));
        editor.putInt("PingTrcSourceIndexPersistent", PingTrcSourceIndex);
        editor.putInt("PingTTLPersistent", PingTTL);
        editor.putInt("PingCountPersistent", PingCount);
        editor.putInt("PingSizePersistent", PingSize);
        editor.putString("DNSserverPersistent",DNSserver);
        editor.putInt("SupportedQueryTypeIndexPersistent",SupportedQueryTypeIndex);
        editor.putString("WhoisServerPersistent",WhoisServer);
        editor.putInt("WhoisDepthPersistent",WhoisDepth);
        editor.putInt("TraceHopsPersistent",TraceHops);
        editor.putBoolean("preferIPv6AddrPersistent",preferIPv6Addr);
        editor.putInt("lastVerCode",lastVerCode);   
        // commit writes synchronously, and its success result is not checked.
        editor.commit();
    }

    
     
   /**
    * Splits inputString on the separator regex and keeps at most size pieces, the smaller of the
    * piece count and size; "a b c d" with size 3 gives {"a","b","c"}. split drops trailing empty
    * pieces, so "a b " gives two, and an empty input gives one empty string.
    */
   public static String[] StringToArray(String inputString, String separator, int size){
        Pattern pattern = Pattern.compile(separator);
        String[] Array = pattern.split(inputString);
        
        // check for arithmetic to avoid exception
        int arraySize = Array.length<=size?Array.length:(size<Array.length?size:0);
        String[] outArray = new String[arraySize];
        
        for (int i=0; i<arraySize; i++)
           outArray[i]=Array[i];
        
        return outArray;
    }

    /**
     * Joins the first size elements and adds the separator after each one except the element at
     * inArray.length-1. With "|", {"a","b","c"} and size 3 gives "a|b|c", while size 2 gives
     * "a|b|", whose trailing empty piece StringToArray drops. size must not exceed inArray.length.
     */
    public static String ArrayToString(String[] inArray, String separator, int size){
        String outString = "";
        
        for (int i=0; i<size; i++){
           if (i==inArray.length-1)
              outString = outString.concat(inArray[i]);
           else
              outString = outString.concat(inArray[i] + separator);
        }
       
        return outString;
 
    }
    
    
    /**
     * Returns a new MAXHISTORY-slot array with "" at index 0 and inQueue[0..length-2] moved up
     * one; the last input element is dropped, so with MAXHISTORY 3, {"a","b","c"} becomes
     * {"","a","b"}. Slots past inQueue.length stay null, and inQueue must be no longer than
     * MAXHISTORY.
     */
    private static String[] shiftQueue(String[] inQueue) {
        // Basically adds an empty element at the beginning of the history array, and then shifts the entire queue. 

        String[] outQueue = new String[MAXHISTORY];
       
        outQueue[0]=""; 
        for (int i=0;i<inQueue.length-1;i++)
           outQueue[i+1]=inQueue[i];

        return outQueue;
    }

    
    /**
     * Ignores empty strings and entries already present, so re-adding an existing url does not
     * move it to the front; with MAXHISTORY 3, adding "d" to {"a","b","c"} gives {"d","a","b"}. A
     * null url throws.
     */
    public static void addHistoryItem(String url){
       if (!url.equals("") && !isInHistory(url)) {
          histArray = shiftQueue(histArray);
          histArray[0]=url;
       }

    }
    
    
    private static boolean isInHistory(String url){
       // Arrays.asList wraps histArray without copying, and contains compares with equals, so null
       // slots do no harm.
       List <String> list = Arrays.asList(histArray);
       if (list.contains(url)) 
          return true;
       else
          return false;
          
    }
    
}

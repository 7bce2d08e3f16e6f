/*
 * Static UI helpers for Android screens: a table that turns numeric status codes, kept as strings,
 * into localized messages, plus helpers that lock or free the orientation, show spinners and
 * progress, write status or extra text into TextViews and scroll a ScrollView. The table is filled
 * once at class load through the context taken from ipv6App.getContext(), so that call must return
 * a usable context before any member of this class is first used. setStatus parses the code to
 * choose which format arguments its message gets, taking the network name from
 * networkUtilities.getActiveSsid().
 */
package com.tallato.ipv6lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class screenUtils
{	
	/**
	 * Shared by the status table and lockOrientation; set once at class load and never reassigned
	 * here.
	 */
	static Context context = ipv6App.getContext();
	
	/**
	 * Keys are decimal strings; setStatus parses them back to ints, so each key must parse as an
	 * int to be used there.
	 */
	public static final Map<String, String> statusMap = new HashMap<String, String>();
	static {

		statusMap.put("0", context.getResources().getString(R.string.finishedprobing)); 
		statusMap.put("1", context.getResources().getString(R.string.noTargetsToProbe));
		statusMap.put("11", context.getResources().getString(R.string.noTargetsToProbeMobile));
		statusMap.put("10", context.getResources().getString(R.string.finishedprobingmobile));
		statusMap.put("2", context.getResources().getString(R.string.nonetworkerror));
		statusMap.put("4", context.getResources().getString(R.string.targetListInitError));
		statusMap.put("5", context.getResources().getString(R.string.notdoinganything));
		statusMap.put("6", context.getResources().getString(R.string.probingtargets));
		statusMap.put("60", context.getResources().getString(R.string.probingtargetsmobile));
		statusMap.put("7", context.getResources().getString(R.string.connrecentlychanged));
		statusMap.put("100", context.getResources().getString(R.string.probingdisabled));
		statusMap.put("200", context.getResources().getString(R.string.discoveringtargets));
		statusMap.put("201", context.getResources().getString(R.string.finisheddiscoveringtargets));
		statusMap.put("202", context.getResources().getString(R.string.cancellingscan));
		statusMap.put("300", context.getResources().getString(R.string.pinging));
		statusMap.put("301", context.getResources().getString(R.string.cancelling));
		statusMap.put("400", context.getResources().getString(R.string.tracing));
	}


	public static void lockOrientation(Activity act){
		
		// Reads the orientation from the shared context rather than from act, and freezes act to
		// it; any value other than landscape, such as undefined, locks to portrait.
		if (context.getResources().getConfiguration().orientation 
				==  Configuration.ORIENTATION_LANDSCAPE)  
		{
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}  
		else 
		{
		    act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	
	}
	
	
	public static void unlockOrientation(Activity act){
		
		act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		
	}
	
	public static void spinnerControl(Activity act, int id, boolean status){
		
		// INVISIBLE hides the spinner but keeps its layout space, so surrounding views don't
		// shift.
		if(status)((ProgressBar)act.findViewById(id)).setVisibility(View.VISIBLE);
		if(!status)((ProgressBar)act.findViewById(id)).setVisibility(View.INVISIBLE);
	
	}
	
	public static void spinnerControl(View v, boolean status){
		
		if(status)((ProgressBar)v).setVisibility(View.VISIBLE);
		if(!status)((ProgressBar)v).setVisibility(View.INVISIBLE);	
	
	}
	
	/**
	 * Max is set before progress because the bar caps progress at its current max: with an old max
	 * of 5, setting progress 8 first would be held at 5 before the max became 10.
	 */
	public static void progressBarControl(View v, int max, int progress){
		
		((ProgressBar)v).setVisibility(View.VISIBLE);
		((ProgressBar)v).setMax(max);
		((ProgressBar)v).setProgress(progress);
	
	}

	public static void setStatus(Activity act, int id, String key, String xtrastr){
		
		((TextView)act.findViewById(id)).setVisibility(View.VISIBLE);
		
		// A non-numeric key throws NumberFormatException. Codes 0, 1 and 6 get the SSID as their
		// only format argument, 200 and 201 get the SSID and then xtrastr, and any other code
		// shows its message unformatted, ignoring xtrastr.
		switch(Integer.parseInt(key))
		{
		case 0: 
			((TextView)act.findViewById(id)).setText(String.format(statusMap.get(key), 
					networkUtilities.getActiveSsid()) );
			break;
		case 1: 
			((TextView)act.findViewById(id)).setText(String.format(statusMap.get(key), 
					networkUtilities.getActiveSsid()) );
			break;
		case 6: 
			((TextView)act.findViewById(id)).setText(String.format(statusMap.get(key), 
					networkUtilities.getActiveSsid()) );
			break;		
		case 200: 
			((TextView)act.findViewById(id)).setText(String.format(statusMap.get(key), 
					networkUtilities.getActiveSsid(),xtrastr));
			break;
		case 201: 
			((TextView)act.findViewById(id)).setText(String.format(statusMap.get(key), 
					networkUtilities.getActiveSsid(),xtrastr));
			break;
		default:((TextView)act.findViewById(id)).setText(statusMap.get(key));
			
		}
	}
	
	/**
	 * Same as the Activity form except that code 300 is also formatted, with xtrastr as its only
	 * argument; the Activity form shows 300 unformatted.
	 */
	public static void setStatus(View v, String key, String xtrastr){
		
			((TextView)v).setVisibility(View.VISIBLE);
			
			switch(Integer.parseInt(key))
			{
			case 0: 
				((TextView)v).setText(String.format(statusMap.get(key), 
						networkUtilities.getActiveSsid()) );
				break;
			case 1: 
				((TextView)v).setText(String.format(statusMap.get(key), 
						networkUtilities.getActiveSsid()) );
				break;
			case 6: 
				((TextView)v).setText(String.format(statusMap.get(key), 
						networkUtilities.getActiveSsid()) );
				break;		
			case 200: 
				((TextView)v).setText(String.format(statusMap.get(key), 
						networkUtilities.getActiveSsid(),xtrastr));
				break;
			case 201: 
				((TextView)v).setText(String.format(statusMap.get(key), 
						networkUtilities.getActiveSsid(),xtrastr));
				break;
			case 300: 
				((TextView)v).setText(String.format(statusMap.get(key),xtrastr) );
				break;
			
			default:((TextView)v).setText(statusMap.get(key));
				
			}
		
		
	}
	
	/**
	 * Touches the view directly, so it belongs on the UI thread. With text "ab" and s "c", prepend
	 * gives "cab" and append gives "abc".
	 */
	public static void updateText(View v, String s, boolean prepend){
		
		String currText = ((TextView)v).getText().toString();
		
		if(prepend)
			((TextView)v).setText(s + currText);
		else
			((TextView)v).setText(currText + s);
		
		
	}

	/**
	 * The current text is read when run() executes on the UI thread, so updates posted one after
	 * another each build on the one before.
	 */
	public static void updateTextOnUIThread(Activity act, View v, String s, boolean prepend){
		
		act.runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	 String currText = ((TextView)v).getText().toString();
		    	 if(prepend)
					((TextView)v).setText(s + currText);
				else
					((TextView)v).setText(currText + s);
		
		     }
		});
		
		
	}

	
	public static void scrollMe(Activity act, View v, boolean valin){
		
		// A view that isn't a ScrollView throws ClassCastException here, before anything is
		// posted.
		final ScrollView vf = (ScrollView) v;
		
		// Posting queues the scroll behind the work already waiting on the UI thread, so text
		// added just before can be laid out before fullScroll measures the content.
		vf.post(new Runnable() {
	        public void run() {
	        	if(valin)
	        		vf.fullScroll(ScrollView.FOCUS_UP);
	        	else
	        		vf.fullScroll(ScrollView.FOCUS_DOWN);
	        }
	    });
		
		
	}




}

package com.tallato.ipv6lib;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Target.java
 * 
 * A Target is a combination of 
	URI 
	ENABLE or DISABLE
	RESULT
	TSTAMP
	TYPE
	SSID LIST
 * 
 *
 */
public class Target implements Parcelable{
	/*
	 * Application context used to read resources
	 */
	static Context c = ipv6App.getContext();
 
	/*
	 * Member variables for the target class
	 */
	private String uri;
	private boolean result;
	private String fname;
	private Timestamp tstamp; 
	private boolean enable;
	private int type; 
	private int fc;
	private int ft;
	private ArrayList<String> ssidlist;
	private String macAddress;
	
	/*
	 * Accessor methods for the member variables
	 */
	public String getUri(){ return uri; }
	public boolean getResult(){ return result; }
	public boolean getEnable(){ return enable; }
	public int getType(){return type; }
	public ArrayList<String> getSsids() 
	{ 
		ArrayList<String> emptyList1 = new ArrayList<String>();

		/*
		 * Only targets of type 0 or 4 carry an ssidlist
		 */

		if ((type == 0)||(type == 4))
		{
			return ssidlist;
		} else
		{
			return emptyList1;
		}
	}
	public String getFname(){ return fname; }
	/**
	 * Key used by TargetList maps. Targets with the same type and uri get the same key, so one
	 * replaces the other in a HashMap.
	 */
	public String getKey(){ return Integer.toString(this.getType()) + "|" + this.getUri(); }
	public String getProbeMethod(){ return uri.split("://")[0]; }
	public String getHost()
	{
		String Returnable;
		
		if (uri.matches(".*://\\[.+"))
		{
			Returnable = uri.split("://")[1].split("\\[")[1].split("\\]")[0];
		} else if (uri.contains("://")) {
			/*
			 * Special case for parsing IPv6 literals
			 */
			String [] v6test = uri.split("://")[1].split(":");
			String v6test1 = uri.split("://")[1];
			
			if (v6test.length > 2)
			{
				/*
				 * Return the Ipv6 literal
				 */
				Returnable = v6test1;
			} else
			{
				/*
				 * Return the hostname or IPv4 address
				 */
				Returnable =uri.split("://")[1].split(":")[0];
			}
		} else {
			// A uri without "://" has no host, so an empty string is returned rather than null.
			Returnable = "";
		}

		return Returnable;
	}
	/**
	 * Returns -1 only when the uri has no "://". A missing or non-numeric port yields the
	 * defaultTCPport resource value.
	 */
	public int getPort()
	{ 
		/*
		 * Falls back to the default TCP port if the port string cannot be parsed
		 */
		int port;
		String test;
		/*
		 * First, try to parse the portnumber within v6
		 */
		try {
			if (uri.contains("://["))
			{
				test = uri.split("://")[1].split("\\[")[1].split("\\]:")[1];
				test = test.split("/")[0];
				Log.d("IPv6", uri + " Port parsed in v6" + test);
			} else if (uri.contains("://"))
			{
				Log.d("IPv6", "URI is " + uri);
				test = uri.split("://")[1].split(":")[1];
				test = test.split("/")[0];
				Log.d("IPv6", uri + " Port parsed in v4" + test);
			} else {
				return -1;
			}
				
			/*
			 * Parse the portnumber string and return the portnumber as an int
			 */
			port = Integer.parseInt(test);

		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			String p = c.getResources().getString(R.string.defaultTCPport);
			port = Integer.parseInt(p);
		} catch (NumberFormatException e) {
			e.printStackTrace(); 
			String p = c.getResources().getString(R.string.defaultTCPport);
			port = Integer.parseInt(p);
		} catch (Exception e){
			e.printStackTrace(); 
			String p = c.getResources().getString(R.string.defaultTCPport);
			port = Integer.parseInt(p);
		}
		return port; 
	}	
	public String getUrlTrail()
	{
		String returnable = "";
		String [] v6parse;
		String [] v4parse; 
		
		if (uri.contains("://["))
		{
			v6parse = uri.split("://")[1].split("\\[")[1].split("\\]:[0-9]+"); 
			if (v6parse.length > 1)
			{
				Log.d("IPv6", uri + " URI v6 parsed " + v6parse[1]);
				returnable = v6parse[1];
			}
		} else if (uri.contains("://"))
		{
			v4parse = uri.split("://")[1].split(":[0-9]+");
			if (v4parse.length > 1)
			{
				Log.d("IPv6", uri + " URI v4 or hostname parsed " + v4parse[1]);
				returnable = v4parse[1]; 
			}
		}
		return returnable;
	}

	public int getFc(){ return fc; }
	public int getFt(){ return ft; }
	/**
	 * tstamp is never null here. Both constructors set it.
	 */
	public long getSecsElapsedSinceLastProbe() { return timeUtils.elapsedSecs(tstamp); }
	public String getMacAddress() {
		String m = "";
		if (macAddress !=null) m= macAddress; 
		return m; 
	}

	/*
	 * Setter methods for the member variables
	 */
	public void setUri(String s) { uri = s; }
	public void setResult (boolean l){ result = l; }
	public void setEnable (boolean l){ enable = l; }
	public void setTstamp (Timestamp l){ tstamp = l; }
	/**
	 * Values outside 0 to networktype.length-1 are ignored silently, and the previous type is
	 * kept.
	 */
	public void setType (int l)
	{ 	/*
		 * Valid types are the indices of the networktype array
		 */
		String [] targettypeenum = c.getResources().getStringArray(R.array.networktype);

	
		/*
		 * Protect against setting a bogus value for type
		 */
		if ((l < 0) || (l >= targettypeenum.length))
		{
			// Ignore out of range values
		} else {
			Log.d("IPv6", "SETTING TYPE OF NETWORK INSIDE OBJECT CLASS " + l);
			type = l;
		}
	}
	/**
	 * Depends on the current type, so setType must run before this. The list is copied, so later
	 * changes to the argument do not affect this target.
	 */
	public void setSsidList(ArrayList<String> l)
	{ 
		/*
		 * Only store the ssids if the type of target is 0 or 4
		 */
		if ((this.type == 0) || (this.type == 4))
		{
			ssidlist = new ArrayList<String>(l);
		} else
		{
			ssidlist = new ArrayList<String>(); 
		}
	}
	public void setFname (String l){ fname = l; }
	public void setFc (int l) { fc = l; }	 
	/**
	 * Values below 1 are replaced by 2, the same default the no-argument constructor uses.
	 */
	public void setFt (int l) { 
		/* 
		 * Fail threshold must be >= 1
		 * Otherwise, the semantics of "1 consecutive failure will leave the target as inactive" are broken.
		 */
		if (l >= 1)
		{
			ft = l; 
		} else {
			ft = 2;
		}
	}
	public void setMacAddress (String l) { macAddress = l; }

	/*
	 * Constructor for the ListElement. 
	 * Takes a JSONObject and creates a target object from it. 
	 */
	public Target( JSONObject obj) throws JSONException
	{
		/*
		 * Create and return a target object with all possible the member variables
		 */
		uri = obj.getString("uri");
		result = obj.getBoolean("result");
		enable = obj.getBoolean("enable");
		fname = obj.getString("fname");
		type = obj.getInt("type");
		tstamp = new Timestamp(obj.getLong("tstamp"));
		fc = obj.getInt("fc");
		ft = obj.getInt("ft");
		ssidlist = new ArrayList <String>();
		
		/*
		 * Prepare the JSONArray containing all the SSIDs
		 */
		if (obj.has("SSIDLIST"))
		{
			JSONArray j = obj.getJSONArray("SSIDLIST");

			if (j!=null)
			{ 
				int len = j.length();
				for (int i=0;i<len;i++)
				{
					ssidlist.add(i, j.get(i).toString()); 
				}
			} else {
				//Place an empty ArrayList
				ssidlist = new ArrayList <String> ();
			}
		} else if (obj.has("SSID")){
			/*
			 * Single SSID entry
			 */
			ssidlist = new ArrayList <String> ();
			String ssidString = obj.getString("SSID");
			if (!ssidString.equals(""))
			{
				ssidlist.add(0, obj.getString("SSID"));
			} else {
				ssidlist = new ArrayList <String> ();
			}
		}

	}

	/*
	 * Overridden toString method for an ListElement.
	 */
	@Override
	public String toString()
	{

		return  fname + " - " + timeUtils.elapsedTime(tstamp); 

	}

	/*
	 * Write out the Target to a JSON representation
	 */

	public String toJson()
	{
		String json_out;

		/*
		 * Convert the list into a JSONArray 
		 */
		JSONArray array1 = new JSONArray(ssidlist); 


		// macAddress is not written. A target rebuilt from this JSON has no MAC address.
		json_out =  "{\"fname\":" + JSONObject.quote(fname) + ","+
				"\"uri\":" + JSONObject.quote(uri) + "," +
				"\"enable\":" + String.valueOf(enable) + "," +
				"\"result\":" + String.valueOf(result) +"," +
				"\"tstamp\":" + String.valueOf(tstamp.getTime()) +"," +
				"\"type\":" + String.valueOf(type) +"," +
				"\"fc\":" + String.valueOf(fc) +"," +
				"\"ft\":" + String.valueOf(ft) +"," +
				"\"SSIDLIST\":" + array1.toString() + 
				"}";
		return json_out;
	}


	/**
	 * Method to test if two array lists of SSIDs are equal
	 * @param array1 Arraylist of SSIDs
	 * @param array2 Arraylist of SSIDs
	 * @return true if the two arraylists contain the same SSIDs, false otherwise
	 */
	private boolean areSsidListsEqual(ArrayList<String> array1, ArrayList<String> array2)
	{
		if ((array1 == null && array2 == null))
		{
			return true;
		} else if ((array1 == null && array2 != null) || (array1 != null && array2 == null)) 

		{
			return false;
		}

		if (array1.size() != array2.size())
		{
			return false;
		} else 
		{
			ArrayList<String> list1 = new ArrayList<String>(array1);
			ArrayList<String> list2 = new ArrayList<String>(array2);
			Collections.sort(list1);
			Collections.sort(list2);
			return list1.equals(list2);
		}

	}
	
	
	/**
	 * Is this target equal to {@code obj}?
	 * @param obj target
	 * @return true if this is equivalent to this target, not used to test if the target objects are the same!
	 */
	public boolean isEqual(Target obj)
	{
		boolean uriEquality = uri.equalsIgnoreCase(obj.uri);
		boolean fnameEquality = fname.equals(obj.fname);
		boolean typeEquality = (type == obj.type);

		if (uriEquality &&  fnameEquality && typeEquality)
		{
			if ((obj.type == 0)||(obj.type == 4))
			{
				/*
				 * For targets of type 0 or 4, the ssid lists must match as well
				 */
				if (areSsidListsEqual(obj.ssidlist,this.ssidlist))
				{
					return true;
				} else
				{
					return false;
				}
			} else if ((obj.type == 1) || (obj.type == 2) || (obj.type == 3))
			{
				return true;
			} else
			{
				/*
				 * If the Type is bogus, we cannot prove equality of member variables
				 */
				return false;
			}

		} else {
			return false;
		}
	}
	
	/** Should we probe this target if the phone is associated with the SSID SSID?
	 * 
	 * @param SSID the SSID of the current access point 
	 * @return true if the SSID of the AP the phone is associated with matches one in the ssidlist  
	 */
	public boolean shouldBeProbedFromSsid(String SSID)
	{
		// Exact, case-sensitive match. Callers strip quotes from the SSID first.
		return ssidlist.contains(SSID);
	}
	
	
	/**
	 * This function is used to updated a target object's mutable member variables
	 * such as result and timestamp
	 * @param newTarget
	 */
	public void update(Target newTarget)
	{
		if (this.isEqual(newTarget))
		{
			// Only probe outcome fields are copied. User-edited fields such as uri, fname and type
			// are left as they are.
			setTstamp(newTarget.tstamp);
			setResult(newTarget.result);
			setFc(newTarget.fc);
			setMacAddress(newTarget.macAddress);
		}
	}


	/**
	 * Copy the user editable values of {@code obj} into this target
	 */

	public void updateValues(Target obj)
	{
		setEnable(obj.enable);
		setFname(obj.fname);
		// setType must come before setSsidList, because the SSID list is only kept for type 0 or
		// 4.
		setType(obj.type);
		setUri(obj.uri);
		setFt(obj.ft);
		setSsidList(obj.ssidlist);
		setMacAddress(obj.macAddress);
	}
	
	
	/*
	 * Is this Target contained in an ArrayList of targets
	 */
	public boolean isContainedIn(ArrayList<Target> t)
	{
		int i=0;
		
		while (i < t.size())
		{
			if (t.get(i).getUri().equals(this.getUri()))
			{
				return true; 
			} else i++;
		}
		return false;
	}


	/**
	 * Creating a null object
	 */
	public Target(){

		uri = "";
		result = false;
		enable = false;
		fname = "";
		type = 3;
		tstamp = new Timestamp(0);
		fc=0;
		ft=2;
		ssidlist = new ArrayList<String>();
		macAddress = "";
	}


	public Target ( Parcel in ){
		readFromParcel( in );
	}	

	/*-------------- Parcelable Interfaces ----------------*/

	@Override
	public int describeContents() {
		// No file descriptors are carried in the parcel.
		return 0;
	}

	/*
	 * Method to pass this object from one activity to another
	 */
	public static final Parcelable.Creator<Target> CREATOR = new Parcelable.Creator<Target>() {   
		@Override
		public Target createFromParcel(Parcel in) 
		{       
			return new Target(in);   
		}   
		@Override
		public Target[] newArray(int size) {           
			return new Target[size]; 
		}
	};   

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match readFromParcel exactly. The booleans go out as strings and
		// are parsed back.
		dest.writeString( uri );
		dest.writeString( fname);
		dest.writeString( String.valueOf(enable));
		dest.writeString( String.valueOf(result));
		dest.writeInt( type);
		dest.writeLong(tstamp.getTime());
		dest.writeInt(fc);
		dest.writeInt(ft);
		dest.writeStringList(ssidlist);
		dest.writeString(macAddress);
	}

	private void readFromParcel(Parcel in)
	{
		uri = in.readString();
		fname = in.readString();
		enable = Boolean.parseBoolean(in.readString());
		result = Boolean.parseBoolean(in.readString());
		type = in.readInt();
		tstamp = new Timestamp(in.readLong());
		fc = in.readInt();
		ft = in.readInt();
		// When built through Target(Parcel) the field is still null, so the list is created from
		// the parcel.
		if(ssidlist != null)
		{
			in.readStringList(ssidlist);
		} else {
			ssidlist = in.createStringArrayList();
		}
		macAddress = in.readString();
	}



}

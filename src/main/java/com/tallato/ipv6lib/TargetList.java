package com.tallato.ipv6lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TargetList holds all the targets one has added to the app
 */

public class TargetList {

	/**
	 * The Target List stores a list of all the targets one has added
	 */
	private ArrayList<Target> listOfAllTargets;

	/*
	 * Constructor for the target list
	 */
	public TargetList(JSONObject obj) throws JSONException
	{
		/*
		 * Create an empty arraylist to hold all targets
		 */
		listOfAllTargets = new ArrayList <Target> ();

		/*
		 * Prepare the JSONArray containing all targets
		 */
		JSONArray j = obj.getJSONArray("targets");

		// One malformed entry throws JSONException and aborts the whole list.
		for (int i=0;i<j.length();i++)
		{
			/*
			 * Create a target from every JSONObject in the JSONArray and add it to the listOfAllTargets Arraylist
			 */
			JSONObject temp_obj = j.getJSONObject(i);
			Target temp_target = new Target(temp_obj);
			try {
				listOfAllTargets.add(temp_target);
			} catch (NullPointerException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * @return the listOfAllTargets
	 */
	public ArrayList<Target> getTargetList() {
		return listOfAllTargets;
	}
	/**
	 * How many targets are in the set.?
	 * @return the size of the ArrayList listofAllTargets
	 */
	public int getCount()
	{
		return listOfAllTargets.size();
	}


	/**
	 * Create a subset of the entire list of targets that is active. Use this method if intent is to probe over a cellular link
	 * @return map of active targets keyed by target key
	 */
	public HashMap<String, Target> getActiveTargetMap()
	{
		HashMap<String, Target> returnableList = new HashMap<String, Target>();
		Target temp;

		/*
		 * Loop through all the targets in the list
		 */
		for (Iterator<Target> targetIterator = listOfAllTargets.iterator(); targetIterator.hasNext();)
		{
			temp = targetIterator.next();

			/*
			 * Store enabled targets of type 1, 3 or 4
			 */
			if ((temp.getType() == 1) || (temp.getType() == 3) || (temp.getType() == 4))
			{
				if (temp.getEnable() == true)
				{
					String k = temp.getKey();
					returnableList.put(k,temp);
				}
			}
		}
		/*
		 * Return the subset of active targets
		 */
		return returnableList;
	}

	/**
	 * Create a subset of the entire list of targets that is active
	 * @return map of active targets keyed by target key
	 */
	public HashMap<String, Target> getActiveTargetMap(String SSID)
	{
		HashMap<String, Target> returnableList = new HashMap<String, Target>();
		Target temp;

		// Strip surrounding quotes from the SSID
		String localSsid =SSID.replaceAll("^\"|\"$", ""); 
		/*
		 * Loop through all the targets in the list
		 */
		for (Iterator<Target> targetIterator = listOfAllTargets.iterator(); targetIterator.hasNext();)
		{
			temp = targetIterator.next();

			Log.d("IPv6", "Examining wifi target against " + localSsid + " " + temp.getKey() + temp.toString()  + temp.getType() + String.valueOf(temp.shouldBeProbedFromSsid(localSsid)));
			/*
			 * Store targets of type 0 or 4 if and only if the target is allowed to be probed from the SSID
			 */
			if ((temp.getType() == 0) || (temp.getType() == 4))
			{
				if ((temp.shouldBeProbedFromSsid(localSsid)) && (temp.getEnable() == true))
				{
					String k = temp.getKey();
					returnableList.put(k,temp);
				}
			} else if ((temp.getType() == 2) ||
					(temp.getType() == 3)
					)
			{
				if (temp.getEnable() == true)
				{
					String k = temp.getKey();
					returnableList.put(k,temp);
				}
			}
		}
		/*
		 * Return the subset of active targets
		 */
		return returnableList;
	}

	
	/**
	 * Update targets in this TargetList with targets it passed as part of a HashMap. targetsHashMap is a hashmap of the latest targets probed
	 * @param targetsHashMap
	 */
	public void updateTargetList(HashMap<String,Target> targetsHashMap) 
	{
		Target temp;

		/*
		 * Loop through all the targets in the list to see if there are new probe
		 * results for them
		 */
		for (Iterator<Target> targetIterator = listOfAllTargets.iterator(); targetIterator.hasNext();)
		{
			/*
			 * For every target in the current TargetList 
			 */
			temp = targetIterator.next();

			/*
			 * Check in the probed target list see if a similar target is available
			 */
			if (targetsHashMap.containsKey(temp.getKey()))
			{
				/*
				 * If yes, copy over the contents
				 */
				temp.update(targetsHashMap.get(temp.getKey()));
			}

		}
	}

	/**
	 * @param oldTarget The old target that is to be replaced
	 * @param newTarget The new target that is to be inserted
	 * 
	 * Update {@code oldTarget} with {@code newTarget} in this TargetList. 
	 */
	public void updateTargetList(Target oldTarget, Target newTarget) 
	{
		Target temp;

		/*
		 * Loop through all the targets in the list to see if there is a target corresponding to oldTarget 
		 * If so, replace that target with newTarget
		 */
		for (Iterator<Target> targetIterator = listOfAllTargets.iterator(); targetIterator.hasNext();)
		{
			/*
			 * For every target in the current TargetList 
			 */
			temp = targetIterator.next();

			/*
			 * Check if an old target is available
			 */
			if (oldTarget.isEqual(temp))
			{
				Log.d("IPv6", "Current listOfAllTargets is " + this.toJsonString());
				Log.d("IPv6", "Found a matching target. Replacing " + oldTarget.toJson() + " with " + newTarget.toJson());
				/*
				 * If yes, copy over the all contents from newTarget to this target in the targetlist
				 */
				temp.updateValues(newTarget);
				Log.d("IPv6", "New listOfAllTargets is " + this.toJsonString());
			}

		}
	}
	
	
	/**
	 *The function add commandNewTarget to the list of targets unless a similar target already exists in listOfAllTargets
	 * 
	 * @param commandNewTarget the new target to be added
	 * 
	 * @return true if the target was added to the targetlist. false if it was rejected because it is a duplicate
	 */
	public boolean addToTargetList(Target commandNewTarget) 
	{
		Target temp;
		Log.d("IPv6", "Adding " + commandNewTarget.toString());
		/*
		 * Loop through all the targets already in the list to see if there is a similar target
		 */
		for (Iterator<Target> targetIterator = listOfAllTargets.iterator(); targetIterator.hasNext();)
		{
			/*
			 * For every target in the current TargetList 
			 */
			temp = targetIterator.next();

			/*
			 * Check in the current list if there is a similar target
			 */
			if (commandNewTarget.isEqual(temp))
			{
				/*
				 * If there are duplicate targets there is not point checking anymore.
				 * Log the fact in the logcat, and return false
				 */
				Log.d("IPv6", "Current listOfAllTargets is " + this.toJsonString());
				Log.d("IPv6", "Found a matching target. Aborting " + commandNewTarget.toJson());
				Log.d("IPv6", "New listOfAllTargets is " + this.toJsonString());
				return false;
			}
		}
		/*
		 * At this point in code, we know that there are no duplicates. Add the target to the current list
		 */
		listOfAllTargets.add(commandNewTarget);
		return true;

	}
	
	/**
	 * Add all targets in a list to the Target List
	 * @param commandNewTargetList a Target list to be appended to the current target list
	 */
	public void addToTargetList(ArrayList<Target> commandNewTargetList)
	{
		Target temp; 
		
		for (Iterator<Target> targetIterator = commandNewTargetList.iterator(); targetIterator.hasNext();)
		{
			/*
			 * For every target in the passed list 
			 */
			temp = targetIterator.next();
			
			// Each target is added before the next check, so duplicates inside the batch are
			// rejected too. The per-target results are discarded.
			addToTargetList(temp);
		}
	}

	/**
	 * @param targetToBeDeleted The target that is to be deleted from {@code listOfAllTargets}
	 * 
	 * Delete {@code targetToBeDeleted} from this TargetList. 
	 */
	public void deleteFromTargetList(Target targetToBeDeleted) 
	{
		/*
		 * Loop through all the targets in the list to see if there is a target corresponding to targetToBeDeleted 
		 * If so, remove that target
		 */
		for (Iterator<Target> targetIterator = listOfAllTargets.iterator(); targetIterator.hasNext();)
		{
			// Removes every matching target. Removing through the iterator avoids
			// ConcurrentModificationException.
			if (targetToBeDeleted.isEqual(targetIterator.next()))
			{
				Log.d("IPv6", "Current listOfAllTargets is " + this.toJsonString());
				Log.d("IPv6", "Found a matching target. Deleting " + targetToBeDeleted.toJson());
				/*
				 * If yes, delete that target from targetlist
				 */
				targetIterator.remove();
				Log.d("IPv6", "New listOfAllTargets is " + this.toJsonString());
			}

		}
	}

	/**
	 * Return a JSON String representation of the Target List
	 */
	public String toJsonString()
	{
		Target temp;

		/*
		 * Start creating the JSONString
		 */
		String jsonstring="{\"targets\":[";

		/*
		 * Loop through all the targets in the list and append their JSON representation
		 */
		for (Iterator<Target> targetIterator = listOfAllTargets.iterator(); targetIterator.hasNext();)
		{
			/*
			 * For every target in the current TargetList 
			 */
			temp = targetIterator.next();

			jsonstring = jsonstring.concat(temp.toJson());

			// The comma goes only between elements. An empty list gives "[]".
			if (targetIterator.hasNext() == true)
			{
				/*
				 * Add a comma if this is not the last element in the list
				 */
				jsonstring = jsonstring.concat(",");
			}
		}

		jsonstring = jsonstring.concat("]}");
		return jsonstring;
	}
}

/*
 * Provides its own instance as a process-wide Context and, at startup, loads the persisted monitor
 * JSON into static fields that other classes read.
 */
package com.tallato.ipv6lib;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import org.json.JSONException;

public class ipv6App extends Application {

    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the storage calls below, so anything they reach through getContext finds this
        // instance.
        mContext = this;

        monitorJsonString = storageUtils.retrieveString("monitorJsonPersistentString");
        Log.d("IPv6", monitorJsonString);

        try {
            TL = new TargetList(storageUtils.initializeMonitorJsonObjectFromPers());

        } catch (JSONException e) {
            // On a parse failure TL is left unassigned and stays null.
            e.printStackTrace();
        }

    }

    //Various Service Variables

    public static TargetList TL;
    public static TargetList TLdownloaded;


    //Persisted monitor JSON
    public static String monitorJsonString;

    public static Context getContext() {
        return ipv6App.mContext;
    }



}

/*
 * Instance-level connectivity checks. Each networkWorker reads the app context and
 * ConnectivityManager through field initializers when it is constructed, so ipv6App must hold a
 * context before any instance is created. The public checks report whether wifi or mobile is
 * connected or still connecting. The private helpers log all networks, list saved SSIDs and BSSIDs
 * in configuration order, and extract the "networks" array from the monitorjson string resource.
 */
package com.tallato.ipv6lib;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class networkWorker {

    Context context = ipv6App.getContext();

    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    public boolean isWifiConnected(){

        NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Connecting counts as true here, while networkUtilities.isWifiConnected requires a full
        // connection that is not a failover, so the two can disagree during association.
        boolean isWifiNetworkConnectedOrConnecting = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (isWifiNetworkConnectedOrConnecting){
            Log.i("IPv6", "Active Network is wifi");
            return true;}

        else { return false;}
    }
    public boolean isMobileConnected(){

        NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        boolean isMobileNetworkConnectedOrConnecting = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (isMobileNetworkConnectedOrConnecting) {
            Log.i("IPv6", "Active Network is mobile");
            return true;}

        else { return false;}
    }

    private void enumerateAllNetworks() {

        int intNumNetworks = cm.getAllNetworkInfo().length;
        NetworkInfo[] info   = cm.getAllNetworkInfo();

        Log.i("IPv6", "Number of Networks:" + Integer.toString(intNumNetworks));

        for (int i = 0; i < intNumNetworks; i++){

            Log.i("IPv6", info[i].toString());
            Log.i("IPv6", "Detailed State: " + info[i].getDetailedState().toString());
            Log.i("IPv6", "Available: " + info[i].isAvailable());
            Log.i("IPv6", "Connected or Connecting: " + info[i].isConnectedOrConnecting());
        }
    }

    private List<String> enumerateWifiSSIDs()
            throws Exception{

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        List<String> output = new ArrayList<>();
        List<WifiConfiguration> list = wm.getConfiguredNetworks();

        ListIterator<WifiConfiguration> it = list.listIterator();

        while(it.hasNext()) {
            WifiConfiguration wifiConf = it.next();
            // SSIDs are kept as WifiManager returns them, with no quote stripping and no sort,
            // unlike networkUtilities.enumerateWifiSSIDs.
            output.add(wifiConf.SSID);
        }
            return output;

    }

    private List<String> enumerateWifiBSSIDs()
            throws Exception{

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        List<String> output = new ArrayList<>();

        List<WifiConfiguration> list = wm.getConfiguredNetworks();

        ListIterator<WifiConfiguration> it = list.listIterator();

        while(it.hasNext()) {
            WifiConfiguration wifiConf = it.next();
            // Walks the same configured list as enumerateWifiSSIDs, so each entry lines up by
            // index with the SSID list.
            output.add(wifiConf.BSSID);
        }
        return output;

    }

    /**
     * Returns the JSON text of the "networks" array, so {"networks":[...]} gives "[...]". The
     * result is "" when the resource is missing, is not valid JSON, or has no such array, because
     * getJSONArray throws JSONException in that last case.
     */
    private String initializeMonitorJson(){
        try {
            JSONObject obj = new JSONObject(context.getResources().getString(R.string.monitorjson));
            JSONArray array = obj.getJSONArray("networks");
            return array.toString();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
}

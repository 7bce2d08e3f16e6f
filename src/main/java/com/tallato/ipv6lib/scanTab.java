/*
 * scanNeighborhood splits the Wi-Fi neighbourhood's targets into at most SCANTASKS chunks, each
 * handed to its own neighborhoodScanner, and adds one multicast echo scan when the device can send
 * one. Every scanner reports back here, and addFound merges its hosts into found and into the
 * lines the list shows. cancelScan cancels whatever tasks are registered, and addToMonitor copies
 * found into the monitored target list and saves it.
 */
package com.tallato.ipv6lib;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Scan screen: finds the live hosts of the Wi-Fi neighbourhood with neighborhoodScanner, lists
 * them, and adds them to the monitored targets.
 */
public class scanTab extends parentActivity implements AsyncScanResponse {

    /**
     * Every running scan task, registered by the tasks themselves so that cancelScan reaches them.
     */
    public static List<AsyncTask> allAsyncScanTasks = new ArrayList<AsyncTask>();
    /**
     * The neighbourhood is split over this many tasks, which run in parallel.
     */
    private static final int SCANTASKS = 8;
    /**
     * The ping probe's index in R.array.probe_methods.
     */
    private static final int PINGPROBE = 3;

    /**
     * found and foundLines stay in step: each target accepted by addFound adds one line at the
     * same index, and the adapter displays foundLines.
     */
    private ArrayList<Target> found = new ArrayList<Target>();
    private ArrayList<String> foundLines = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private HashMap<String, String> oui;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_view);
        // Loaded once here and read by addFound for vendor names.
        oui = networkUtilities.getOUIMap();
        adapter = new ArrayAdapter<String>(this, R.layout.list_item, foundLines);
        ((ListView) findViewById(R.id.foundList)).setAdapter(adapter);
    }

    public void scanNeighborhood(View v) {
        if (!networkUtilities.isWifiConnected()) {
            screenUtils.setStatus(this, R.id.statusText, "2", "");
            return;
        }
        List<Target> neighbors = networkUtilities.getMyEntireNetworkNeighborhoodPlusBcastAsTargetList(PINGPROBE);
        // Ceiling division: 254 neighbours give chunk 32 and eight tasks, the last with 30; 10
        // give chunk 2 and only five tasks; 0 gives chunk 0, and the loop below does not run.
        int chunk = (neighbors.size() + SCANTASKS - 1) / SCANTASKS;
        for (int i = 0; i < neighbors.size(); i += chunk) {
            newScanner().ScanIt(new ArrayList<Target>(neighbors.subList(i, Math.min(i + chunk, neighbors.size()))));
        }
        if (networkUtilities.v6MulticastCapable()) {
            // Two echo requests to the all-nodes group of the interface that routes it.
            newScanner().ScanMulticastOrBroadcast(networkUtilities.getMyLinkLocalMulticastAddress() + "%"
                    + networkUtilities.v6MulticastCapableInterfaces().get(0), "2");
        }
        // Set as soon as the tasks are started, before any of them reports.
        screenUtils.setStatus(this, R.id.statusText, "200", String.valueOf(neighbors.size()));
    }

    public void cancelScan(View v) {
        // Cancels over a copy, so changes to the shared list while tasks are being cancelled do
        // not disturb the loop; cancel(true) also interrupts work already running.
        for (AsyncTask task : new ArrayList<AsyncTask>(allAsyncScanTasks)) {
            task.cancel(true);
        }
        allAsyncScanTasks.clear();
        screenUtils.setStatus(this, R.id.statusText, "202", "");
    }

    public void addToMonitor(View v) {
        ipv6App.TL.addToTargetList(found);
        storageUtils.saveTargetList();
    }

    @Override
    public void scanFinish(ArrayList<Target> outputSet) {
        addFound(outputSet);
    }

    @Override
    public void multicastOrBroadcastScanFinish(ArrayList<Target> outputSet) {
        addFound(outputSet);
    }

    private neighborhoodScanner newScanner() {
        neighborhoodScanner scanner = new neighborhoodScanner();
        scanner.delegateListener = this;
        return scanner;
    }

    private void addFound(ArrayList<Target> outputSet) {
        for (Target t : outputSet) {
            if (!t.isContainedIn(found)) {
                found.add(t);
                // Looks the vendor up by the vendor part of the MAC and falls back to the map's
                // "UNKNOWN" entry.
                String vendor = oui.get(networkUtilities.getVendorMacFromMac(t.getMacAddress()));
                foundLines.add(t.getFname() + "\n" + t.getHost() + "\n" + t.getMacAddress() + " "
                        + (vendor == null ? oui.get("UNKNOWN") : vendor));
            }
        }
        adapter.notifyDataSetChanged();
        // The found count is shown only when no task is registered; while any is, the status stays
        // as it was.
        if (allAsyncScanTasks.isEmpty()) {
            screenUtils.setStatus(this, R.id.statusText, "201", String.valueOf(found.size()));
        }
    }
}

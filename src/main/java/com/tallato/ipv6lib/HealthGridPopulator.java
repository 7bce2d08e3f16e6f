package com.tallato.ipv6lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Target grid screen. Other classes reach it through the static mReceiver to report status and to
 * show or hide the progress spinner.
 */
public  class HealthGridPopulator extends proParentActivity  implements MyResultReceiver.Receiver {

    /**
     * A static Receiver that's set and accessible from other classes so they can trigger a reload of HealthGrid, or send status
     */
    public static MyResultReceiver mReceiver;
    static Context c = ipv6App.getContext();

    /**
     * inActivity
     * Principal use is to know if a user is in the targetlist screen when an update arrives via mReceiver.
     */
    public static boolean inActivity = false;

    /* Maps the status codes sent to the receiver by other classes to display strings. */
    private static final Map<String, String> statusMap = new HashMap<>();
    static {
        // Only status codes present as keys here are acted on in onReceiveResult; any other code
        // is dropped without a refresh.
        statusMap.put("0", c.getResources().getString(R.string.finishedprobing));
        statusMap.put("1", c.getResources().getString(R.string.noTargetsToProbe));
        statusMap.put("11", c.getResources().getString(R.string.noTargetsToProbeMobile));
        statusMap.put("10", c.getResources().getString(R.string.finishedprobingmobile));
        statusMap.put("2", c.getResources().getString(R.string.nonetworkerror));
        statusMap.put("4", c.getResources().getString(R.string.targetListInitError));
        statusMap.put("5", c.getResources().getString(R.string.notdoinganything));
        statusMap.put("6", c.getResources().getString(R.string.probingtargets));
        statusMap.put("60", c.getResources().getString(R.string.probingtargetsmobile));
        statusMap.put("7", c.getResources().getString(R.string.connrecentlychanged));
        statusMap.put("100", c.getResources().getString(R.string.probingdisabled));
    }

    /* This one maps from Strings in the targetList JSON to a more human-readable Strings internal to this app for display*/
    static final String[] probeMethods = c.getResources().getStringArray(R.array.probe_methods);
    static final String[] probeMethodsPrefix = c.getResources().getStringArray(R.array.probe_methods_prefix);

    public static final Map<String, String> probeMethodMap = new HashMap<>();
    static {
        // Relies on probe_methods and probe_methods_prefix being aligned by index with at least
        // four entries each; fewer entries make class initialisation fail.
        probeMethodMap.put(probeMethods[0],probeMethodsPrefix[0]);
        probeMethodMap.put(probeMethods[1],probeMethodsPrefix[1]);
        probeMethodMap.put(probeMethods[2],probeMethodsPrefix[2]);
        probeMethodMap.put(probeMethods[3],probeMethodsPrefix[3]);
    };

    private final Handler refreshHandler = new Handler();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Create the receiver that receives status and spinner codes from other classes via mReceiver */
        mReceiver = new MyResultReceiver(new Handler());
        // Every new instance overwrites the static receiver, so results go to the most recently
        // created activity. The Handler is made on the main thread, so results arrive on the UI
        // thread.
        mReceiver.setReceiver(this);

        Log.d("IPv6", "mReceiver to string="+mReceiver.toString());

        setContentView(R.layout.monitor_view);

        /*Populate the Target List Screen*/
        try {
            createRainbows();
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Helper functions for System Menu
     */
    @Override   
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The health-probe menu group is shown only from this screen.
        menu.setGroupVisible(R.id.healthprobe, true);
        return true;
    }

    /*Target List Screen onStart */
    public void onStart() {
        super.onStart();
        // Status is reset to code "5" each time the screen starts.
        setStatus("5");
        HealthGridPopulator.inActivity = true;

        /*Populate the Target List Screen*/
        try {
            createRainbows();
        } catch (JSONException e){
            e.printStackTrace();
        }
        doTheAutoRefresh();
    }

    public void onPause() {
        super.onPause();
        HealthGridPopulator.inActivity = false;

    }

    public void onStop() {
        super.onStop();
        HealthGridPopulator.inActivity = false;
    }

    public void onDestroy() {
        super.onDestroy();
        HealthGridPopulator.inActivity = false;
    }

    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    public void onWindowFocusChanged(boolean focus){
        super.onWindowFocusChanged(focus);
        // Losing window focus, for example under a dialog, clears inActivity. This stops the
        // refresh chain just as onPause, onStop and onDestroy do.
        if(focus){
            inActivity = true;
        } else {
            inActivity = false;
        }
    }

    /* Receives status and spinner updates from the service and refreshes the grid. */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        Log.d("IPv6", "received result from Service="+resultData.toString());
        // The status may be stored as any type; its toString form is the map key, e.g. int 10
        // becomes "10".
        String status = resultData.get("status").toString();
        // Bundle.getInt returns 0 when the key is missing, which hides the progress bar.
        int spinnerValue = resultData.getInt("spinner");

        if (statusMap.containsKey(status)) {
            setStatus(status);
            spinnerControl(spinnerValue);
            try {
                createRainbows();
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
        return;
    }

    public  void createRainbows() throws JSONException {

        GridView gridview = (GridView) findViewById(R.id.gridView);

        // The adapter is created once; later calls refill it with the current target list.
        if (gridview.getAdapter() == null) {
            gridview.setAdapter(new targetButtonArrayListAdapter(c, R.layout.grid_view, R.layout.targetbutton_view, ipv6App.TL.getTargetList()));
        } else {
            ((targetButtonArrayListAdapter) gridview.getAdapter()).refill(ipv6App.TL.getTargetList());
        }
    }

    /**
     * doTheAutoRefresh
     * Repopulates the grid periodically and keeps rescheduling itself while the activity is in focus.
     */
    private void doTheAutoRefresh() {
        // Delay comes from the stored "gridrefreshintervalms". A run schedules the next one only
        // if inActivity is still true at that moment.
        refreshHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    createRainbows();
                } catch (JSONException e){
                    e.printStackTrace();
                }
                if(HealthGridPopulator.inActivity) doTheAutoRefresh();
            }
        }, storageUtils.retrieveInt("gridrefreshintervalms"));
    }

    /**
     * 1 shows the progress bar, 0 hides it, and any other value leaves it unchanged.
     */
    private void spinnerControl(int control){
        if(control == 1){
            screenUtils.spinnerControl(this, R.id.progressBar1, true);
        }
        if(control == 0){
            screenUtils.spinnerControl(this, R.id.progressBar1, false);
        }
    }

    /*
     setStatus calls the screenUtils routine of the same name with the correct int, and then the lookup string for the value
     */
    private void setStatus(String statusCode){
        screenUtils.setStatus(this, R.id.statusText, statusCode, "");
    }

    /* Used to handle the click an use add button */
    public View.OnClickListener addButtonListener(View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(c.getResources().getString(R.string.DemoDialogTitle));
        AlertDialog dialog = builder.create();
        dialog.show();
        return null;
    }

    /* Used to handle click on the Show Log button */
    public View.OnClickListener logButtonListener(View v) {
        File[] contents = c.getFilesDir().listFiles();
        String[] listOfFiles = new String[contents.length];

        for (int i = 0; i < listOfFiles.length; i++) {
            listOfFiles[i] = contents[i].getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(c.getResources().getString(R.string.DemoDialogTitle));
        AlertDialog dialog = builder.create();
        dialog.show();

        return null ;
    }


    public void openProbeSettingsMenu(View view) {
        // Opens the options menu, whose health-probe group onPrepareOptionsMenu makes visible.
        openOptionsMenu();
    }


    public void invokeUpsell(View target) {
        Intent intent = new Intent(this, Upseller.class);
        startActivity(intent);
    }


}/* End of HealthGridPopulator class*/

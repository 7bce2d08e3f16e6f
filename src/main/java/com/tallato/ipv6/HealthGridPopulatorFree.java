/*
 * Shows every stored target as a colored grid, with a status line and a progress spinner, and
 * starts TargetProbingSvcFree to probe them. The service reports numeric status codes through the
 * receiver passed in its Intent. onReceiveResult maps each known code to display text, shows or
 * hides the spinner and rebuilds the grid from the target list. The static inActivity flag is
 * shared with MyScheduledReceiverFree and the service. It is true after onStart or on focus gain
 * and false on pause, stop, destroy or focus loss, and it decides whether the grid refresh and the
 * service's alarm run again.
 */
package com.tallato.ipv6;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tallato.ipv6lib.EditTarget;
import com.tallato.ipv6lib.HealthGridPopulator;
import com.tallato.ipv6lib.MyResultReceiver;
import com.tallato.ipv6lib.Target;
import com.tallato.ipv6lib.ipv6App;
import com.tallato.ipv6lib.networkUtilities;
import com.tallato.ipv6lib.storageUtils;
import com.tallato.ipv6lib.targetButtonArrayListAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class HealthGridPopulatorFree extends HealthGridPopulator {
    /**
     * Static initializers run in textual order, so this must come first: the resource lookups
     * below and the static block all read appContext while the class loads.
     */
    static Context appContext = ipv6App.getContext();
    public static boolean inActivity = false ;
    /**
     * Holds every code the UI can show; onReceiveResult drops any code that is not a key here.
     */
    private static final Map<String, String> statusMap = new HashMap<String, String>(); // key is statuscode. Value is String to display
    static final String[] probeMethods = appContext.getResources().getStringArray(R.array.probe_methods); // human names
    static final String[] probeMethodsPrefix = appContext.getResources().getStringArray(R.array.probe_methods_prefix); // machine names
    public static final Map<String, String> probeMethodMap = new HashMap<String, String>(); // mapping of human names to machine names
    /**
     * Created with the activity, so the runnables posted in doTheAutoRefresh run on this Looper's
     * thread and can touch the views.
     */
    private final Handler refreshHandler = new Handler(); // timer job


    static {
        // Codes 0, 1 and 6 map to strings with a format slot that setStatus fills with the active
        // SSID; the rest are shown as is.
        statusMap.put("0", appContext.getResources().getString(R.string.finishedprobing));
        statusMap.put("1", appContext.getResources().getString(R.string.noTargetsToProbe));
        statusMap.put("11", appContext.getResources().getString(R.string.noTargetsToProbeMobile));
        statusMap.put("10", appContext.getResources().getString(R.string.finishedprobingmobile));
        statusMap.put("2", appContext.getResources().getString(R.string.nonetworkerror));
        statusMap.put("4", appContext.getResources().getString(R.string.targetListInitError));
        statusMap.put("5", appContext.getResources().getString(R.string.notdoinganything));
        statusMap.put("6", appContext.getResources().getString(R.string.probingtargets));
        statusMap.put("60", appContext.getResources().getString(R.string.probingtargetsmobile));
        statusMap.put("7", appContext.getResources().getString(R.string.connrecentlychanged));
        statusMap.put("100", appContext.getResources().getString(R.string.probingdisabled));
        // Pairs the two arrays by index, so both need at least four entries or class loading fails
        // with an index error.
        probeMethodMap.put(probeMethods[0], probeMethodsPrefix[0]);
        probeMethodMap.put(probeMethods[1], probeMethodsPrefix[1]);
        probeMethodMap.put(probeMethods[2], probeMethodsPrefix[2]);
        probeMethodMap.put(probeMethods[3], probeMethodsPrefix[3]);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the network permissions the app can't do anything useful
        who_am_i = this.getApplicationInfo().packageName;


        // A missing permission only shows the dialog; setup below still runs either way.
        int message;
        if (this.getPackageManager().checkPermission(Manifest.permission.INTERNET, who_am_i) != PackageManager.PERMISSION_GRANTED ||
            this.getPackageManager().checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, who_am_i) != PackageManager.PERMISSION_GRANTED ||
            this.getPackageManager().checkPermission(Manifest.permission.ACCESS_WIFI_STATE, who_am_i) != PackageManager.PERMISSION_GRANTED
            ) {

            //Just put up a dialog

            AlertDialog alertDialog = new AlertDialog.Builder(HealthGridPopulatorFree.this).create();
            alertDialog.setTitle(getResources().getString(R.string.permissionsproblem));
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.setCancelable(true);
            message = R.string.noPermissionsPro;
            alertDialog.setMessage(getResources().getString(message));
            // The OK button only closes the dialog.
            alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });
            alertDialog.show();
        }

        // The Handler is bound to this thread, so results sent by the service reach
        // onReceiveResult on the UI thread. The receiver is stored in the inherited field that
        // MyScheduledReceiverFree also reads.
        mReceiver = new MyResultReceiver(new Handler());
        mReceiver.setReceiver(HealthGridPopulatorFree.this);
        Log.d("IPv6", "mReceiver to string=" + mReceiver.toString());
        // createRainbows looks up the grid view by id, so the layout has to be set before it is
        // called.
        setContentView(R.layout.monitor_view);

        try {
            createRainbows();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart(){
        super.onStart();

        // Shows the idle text until the service reports a real status.
        setStatus("5");
        // Set before callHostProbingSvc so the FOREGROUND extra is true and the service schedules
        // its next alarm.
        HealthGridPopulatorFree.inActivity = true ;
        try {
            createRainbows();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        callHostProbingSvc();

        doTheAutoRefresh();
    }

    @Override
    public void onPause(){
        super.onPause();
        HealthGridPopulatorFree.inActivity = false;
    }

    @Override
    public void onStop(){
        super.onStop();
        HealthGridPopulatorFree.inActivity = false;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        HealthGridPopulatorFree.inActivity = false;
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus triggers a fresh probe run, not just a flag change.
        if(hasFocus) {
            HealthGridPopulatorFree.inActivity = true;
            callHostProbingSvc();
        }
        else
            HealthGridPopulatorFree.inActivity = false;
    }

    /**
     * Receive status from the Intent (specifically, the hostProbingSvc)
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData)
    {
        Log.d("IPv6", "received result from Service=" + resultData.toString());
        // The service always puts the status as a String; a missing "status" key would throw here.
        String status = resultData.get("status").toString();
        // Bundle.getInt yields 0 when the key is absent. Status "10" is sent with no spinner
        // value, so spinnerVal is 0 and the spinner is hidden.
        int spinnerVal = resultData.getInt("spinner");
        if(statusMap.containsKey(status)) {
            setStatus(status);
            spinnerControl(spinnerVal);
            try {
                createRainbows();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void createRainbows() throws JSONException {
        GridView idCustomGrid;
        idCustomGrid = (GridView) findViewById(R.id.gridView);
        // A new adapter over the current target list is built on every call, so the grid picks up
        // the latest probe results and colors.
        idCustomGrid.setAdapter( new targetButtonArrayListAdapter(appContext, R.layout.grid_view, R.layout.targetbutton_view, ipv6App.TL.getTargetList()));

    }

    /**
     * Same as createRainbows(); the View argument is ignored.
     */
    public void createRainbows(View v) throws JSONException {
        GridView idCustomGrid;
        idCustomGrid = (GridView) findViewById(R.id.gridView);
        idCustomGrid.setAdapter( new targetButtonArrayListAdapter(appContext, R.layout.grid_view, R.layout.targetbutton_view, ipv6App.TL.getTargetList()));
    }


    /**
     *  Starts Intent that executes TargetProbingSvcFree
     *  this.startService delivers an Intent object to TargetProbingSvcFree
     */
    public void callHostProbingSvc() {
        // Probing starts only with a mobile or Wi-Fi link that did not change recently; otherwise
        // just the status text changes.
        if((
           networkUtilities.isMobileConnected() ||
           networkUtilities.isWifiConnected()
          ) &&
           !networkUtilities.connChangedRecently()
          )
        {

            // The ResultReceiver lets the Service report its status back to this Activity

            Log.d("IPv6", "Calling hostProbingSvc.class");
            Intent readyGoGetem = new Intent(this, TargetProbingSvcFree.class);
            // The service reports through this receiver; without it, the service makes its own and
            // the results go nowhere visible.
            readyGoGetem.putExtra("receiverTag", mReceiver);
            // Captures the flag's value at the moment the call is made.
            readyGoGetem.putExtra("FOREGROUND", HealthGridPopulatorFree.inActivity);

            Log.d("IPv6", "Intent declared with mReceiver as extra parcel");
            startService(readyGoGetem);
            Log.d("IPv6", "Intent delivered in startService");
        }
        else
        {

            // A recent change takes precedence, so a new link still settling shows code 7, not "no
            // network".
            if(networkUtilities.connChangedRecently()) {
                setStatus("7"); // connection changed recently
            }
            else
                setStatus("2"); // no network connected
        }
    }

    private void doTheAutoRefresh() {

        // Delay comes from the stored "gridrefreshintervalms"; with 5000 the grid redraws every 5
        // s. After the flag turns false, the run already posted redraws once more and then stops
        // the chain.
        refreshHandler.postDelayed(new Runnable(){
            public void run(){
                try {
                    createRainbows(); // Refresh colors every x number of seconds
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(HealthGridPopulatorFree.inActivity) // Only if we're in "foreground", schedule another refresh
                    doTheAutoRefresh();
            }
        }, storageUtils.retrieveInt("gridrefreshintervalms"));
    }


    /**
     * Shows or hides the progress bar. Does nothing else
     * @param flag
     */
    private void spinnerControl(int flag){
        // Any value other than 0 or 1 leaves visibility as it was.
        if (flag == 1)
            ((ProgressBar) this.findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
        if (flag == 0)
            ((ProgressBar) this.findViewById(R.id.progressBar1)).setVisibility(View.INVISIBLE);

    }

    /**
     * Manages the status text view. Does nothing else
     * @param statusCode
     */
    private void setStatus(String statusCode) {
        TextView status = (TextView) (this.findViewById(R.id.statusText));
        // Example: code "6" formats the probing text with the current SSID; code "7" sets its text
        // unchanged.
        if(statusCode.equals("0") || statusCode.equals("1") || statusCode.equals("6"))
            status.setText(String.format(statusMap.get(statusCode), networkUtilities.getActiveSsid() ) );
        else
            status.setText(statusMap.get(statusCode));
    }


    /**
     * Opens EditTarget with a blank target
     * @param view
     */
    @Override
    public View.OnClickListener addButtonListener(final View view) {
        // A new, blank Target and isNew=true tell EditTarget to create a target rather than edit
        // one.
        Intent editTargetIntent = new Intent(appContext, EditTarget.class).putExtra("targetClicked", new Target());
        editTargetIntent.putExtra("isNew", true);
        // Required because the activity is started from the application context, not from an
        // Activity.
        editTargetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The editor opens as soon as this method runs; the returned value is null.
        appContext.startActivity(editTargetIntent);
        return null;
    }

    @Override
    public void openProbeSettingsMenu(final View view) {
        // Make the Android Options menu pop up
        this.openOptionsMenu();
    }

    /**
     * Opens the upsell URL
     *
     * @param view
     */
    public void upsell(final View view) {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        // The URL comes from a string resource, and ACTION_VIEW lets whichever installed app
        // handles it open it.
        marketIntent.setData(Uri.parse(getResources().getString(R.string.upsellURL)));
        startActivity(marketIntent);

    }


}

package com.tallato.ipv6;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.tallato.ipv6lib.ProbeWrapper;
import com.tallato.ipv6lib.Target;
import com.tallato.ipv6lib.ipv6App;
import com.tallato.ipv6lib.networkUtilities;
import com.tallato.ipv6lib.storageUtils;
import com.tallato.ipv6lib.timeUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * IntentService handles one intent at a time on a worker thread. Every run ends by deciding
 * whether to schedule the next one.
 */
public class TargetProbingSvcFree extends IntentService {

    Context appContext = ipv6App.getContext();
    private static final String DEBUG_TAG = "TargetProbingSvcFree";
    private int mId = 9191;
    String notificationText = "";

    public TargetProbingSvcFree() {
        super("TargetProbingSvcFree");
        Log.d("IPv6", "Background Service Constructor invoked");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets data from the incoming Intent
        ResultReceiver mReceiver = intent.getParcelableExtra("receiverTag");

        // A receiver with no callback stands in when none was passed, so the send calls below need
        // no null checks.
        if(mReceiver == null)
            mReceiver = new ResultReceiver(new Handler());

        Log.d("IPv6", "Reached just after receiving Intent" + mReceiver.toString() );
        Log.d("IPv6", "foreGroundFlag value in HealthGridPopulator?"+String.valueOf(HealthGridPopulatorFree.inActivity));

        // Branch order: disabled first, then mobile without wifi, then wifi, even when mobile is
        // also up, then no network.
        if(!storageUtils.retrieveBoolean("ProbingEnabled")) {
            Bundle resultData = new Bundle();
            resultData.putString("status", "100"); // "probing disabled"
            resultData.putInt("spinner", 0);
            mReceiver.send(0, resultData);
        }
        else if(networkUtilities.isMobileConnected() && !networkUtilities.isWifiConnected()) {

            Bundle resultData = new Bundle();
            resultData.putString("status", "60"); // "Probing targets (Mobile)..."
            resultData.putInt("spinner", 1);
            mReceiver.send(0, resultData);

            // Mobile probes the whole active map. Wifi filters it by SSID.
            HashMap<String, Target> targetListAndProbes = ipv6App.TL.getActiveTargetMap();
            Log.d("IPv6", "active target map length: " + targetListAndProbes.size());
            // Checked before probing and again after, since the connection can change during a
            // long run.
            if (targetListAndProbes.size() > 0 && !networkUtilities.connChangedRecently())
            {
                targetListAndProbes = probeTargets(targetListAndProbes);
                /*
                Make sure we don't have conn changes that happened during probing
                 */
                if(!networkUtilities.connChangedRecently()) {
                    // Don't update anything if we just switched networks.

                    //Update with the new results
                    ipv6App.TL.updateTargetList(targetListAndProbes);
                    // Saved after the update so the stored list holds the new results.
                    storageUtils.saveTargetList();

                    resultData = new Bundle();
                    // No spinner value is sent. The activity reads it as 0 and hides the bar.
                    resultData.putString("status", "10"); // "mobile ended"
                    Log.d("IPv6", "Reached just before sending result" + resultData.toString() );
                    mReceiver.send(0, resultData);

                }
                else {
                    Log.d("IPv6", "Discarding result");
                    resultData = new Bundle();
                    resultData.putString("status", "7"); // "connection changed recently" (it might've, while we were probing)
                    resultData.putInt("spinner", 0);
                    mReceiver.send(0, resultData);
                }
            }
            else if(networkUtilities.connChangedRecently()) {
                resultData = new Bundle();
                resultData.putString("status", "7"); // "connection changed recently" (it already was)
                resultData.putInt("spinner", 0);
                mReceiver.send(0, resultData);
            }
            else {
                resultData = new Bundle();
                resultData.putString("status", "11"); // "No mobile targets to probe"
                resultData.putInt("spinner", 0);
                mReceiver.send(0, resultData);
            }
        }
        else if(networkUtilities.isWifiConnected()){
            Bundle resultData = new Bundle();
            resultData.putString("status", "6"); // "probing wifi targets"
            resultData.putInt("spinner", 1);
            mReceiver.send(0, resultData);

            // Only targets active for the current SSID.
            HashMap<String, Target> targetListAndProbes = ipv6App.TL.getActiveTargetMap(networkUtilities.getActiveSsid());

            Log.d("IPv6", "active target map length wifi: " + targetListAndProbes.size());
            if (targetListAndProbes.size() > 0 && !networkUtilities.connChangedRecently())
            {
                targetListAndProbes = probeTargets(targetListAndProbes);
                /*
                Make sure we don't have conn changes that happened during probing
                 */
                if(!networkUtilities.connChangedRecently()) {
                    // Don't update anything if we just switched networks.

                    //Update with the new results
                    ipv6App.TL.updateTargetList(targetListAndProbes);
                    storageUtils.saveTargetList();

                    // Stop the spinner, we're done
                    resultData = new Bundle();
                    resultData.putString("status", "0"); // "finished probing (Wifi)"
                    resultData.putInt("spinner", 0);
                    Log.d("IPv6", "Reached just before sending result" + resultData.toString() );
                    mReceiver.send(0, resultData);
                }
                else {
                    Log.d("IPv6", "Discarding result");
                    resultData = new Bundle();
                    resultData.putString("status", "7"); // "connection changed recently" (it might've, while we were probing)
                    resultData.putInt("spinner", 0);
                    mReceiver.send(0, resultData);
                }
            }
            else if(networkUtilities.connChangedRecently()) {
                resultData = new Bundle();
                resultData.putString("status", "7"); // "connection changed recently" (it already was)
                resultData.putInt("spinner", 0);
                mReceiver.send(0, resultData);
            }
            else {
                resultData = new Bundle();
                resultData.putString("status", "1"); // "No active targets at this location"
                resultData.putInt("spinner", 0);
                mReceiver.send(0, resultData);
            }
        }
        else {
            Bundle resultData = new Bundle();
            resultData.putString("status", "2"); // "no network connected"
            resultData.putInt("spinner", 0);
            mReceiver.send(0, resultData);
        }

        // Runs after every branch, including disabled and no network, so the alarm chain continues
        // while the activity is in the foreground.
        setAlarmForNextRun();
    }

    /**
     *  Schedules the next probe run, only while the activity is in the foreground
     */
    private void setAlarmForNextRun() {
        // In the background no alarm is set. The chain then waits until the activity starts a run
        // again.
        if(HealthGridPopulatorFree.inActivity)
        {
            Log.d("IPv6", "Setting alarm for next foreground run");

            Intent myIntent = new Intent(getBaseContext(), MyScheduledReceiverFree.class);
            // An equal intent and request code give the same PendingIntent, so set() replaces a
            // pending alarm instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    getBaseContext(), 0, myIntent, 0);

            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeUtils.currTime());
            // Integer division drops the remainder: 90500 ms gives 90 s, and anything under 1000
            // ms gives 0, which fires at once.
            calendar.add(Calendar.SECOND, storageUtils.retrieveInt("foregroundprobingintervalms") / 1000);

            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
        else
            Log.d("IPv6", "Activity is in background. Not doing anything");
    }

    /**
     * Actually probe the targets
     * Any users of this must make sure the HashMap of targets provided meets whichever criteria
     * they are looking for (e.g. active)
     *
     * @param targetList A CONNECTION-SPECIFIC target map given through TargetList.getActiveTargetMap()
     * @return The same set of targets updated with result, timestamp and failure count
     */
    private HashMap<String, Target> probeTargets(HashMap<String,Target> targetList) {
        // Targets whose failure count has reached their threshold during this run.
        ArrayList<Target> targetsAtThreshold = new ArrayList<Target>();

        for (Map.Entry<String, Target> item : targetList.entrySet())
        {
            Target target = item.getValue();

            long currTime = timeUtils.currTime();
            // Taken before the probe, so the timestamp marks when the probe started.
            Timestamp ts = new Timestamp(currTime) ;

            // set target result, timestamp, etc
            boolean isGood = new ProbeWrapper(target).testIt();

            // When the network changed mid-run, this target keeps its previous result, timestamp
            // and failure count.
            if(!networkUtilities.connChangedRecently()) // Don't save partial results from other networks
            {
                target.setResult(isGood) ;
                target.setTstamp(ts);
                if(!isGood) {
                    // Counts consecutive failures; a success resets the count to 0.
                    target.setFc(target.getFc() + 1);
                    if(target.getFc() >= target.getFt())
                    {
                        targetsAtThreshold.add(target) ; // targets that reached their failure threshold
                        // For example, with Ft 3, a fourth failure reaches 4 and is set back to 3.
                        // Each later failure then still adds the target to the list.
                        if(target.getFc() > target.getFt()) // cap the failure count at the threshold
                            target.setFc(target.getFt()) ;
                    }

                } else {
                    target.setFc(0);
                }

                // Same key, so iterating entrySet raises no ConcurrentModificationException.
                targetList.put(item.getKey(), target);
            }
        }

        // Counts runs with at least one target at its threshold. For example, with threshold 3, a
        // stored 2 becomes 3 and is saved, while a stored 3 becomes 4 and is reset.
        int fc = storageUtils.retrieveInt("FailureCount");
        int failureThreshold = storageUtils.retrieveInt("defaultFailureThreshold");
        if (targetsAtThreshold.size() > 0 && !networkUtilities.connChangedRecently()) {

            if (++fc > failureThreshold) {
                // We reset this if NOW we've hit the threshold for alerting
                storageUtils.saveInt("FailureCount", Integer.parseInt(appContext.getString(R.string.startingFailureCount)));

            } else {
                storageUtils.saveInt("FailureCount", fc);
            }
        }
        return targetList;
    }

    /**
     * Save the results locally as a JSON object
     */
    protected void saveProbeResults() {
        // Stores the whole target list as one JSON string.
        storageUtils.saveString("monitorJsonPersistentString", ipv6App.TL.toJsonString());
    }
}

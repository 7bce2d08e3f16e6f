/*
 * Fires from the alarm set by TargetProbingSvcFree and starts the service again, passing the
 * activity's shared receiver and current foreground flag. This keeps probing running on a timer
 * while the activity is in front.
 */
package com.tallato.ipv6;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyScheduledReceiverFree extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        Log.d("IPv6", "Intent URI: " + intent.toUri(Intent.URI_INTENT_SCHEME) + " Intent Action: " + intent.getAction());
        Log.d("IPv6", "The time has come. Invoking hostProbingSvc from cron");
        // If the activity never created a receiver, the extra is null and the service makes its
        // own.
        context.startService(new Intent(context, TargetProbingSvcFree.class).
                putExtra("receiverTag", HealthGridPopulatorFree.mReceiver).
                putExtra("FOREGROUND", HealthGridPopulatorFree.inActivity));

    }


}

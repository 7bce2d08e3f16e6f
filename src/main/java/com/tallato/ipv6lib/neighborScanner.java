/*
 * Checks in the background whether one IPv6 address answers a reachabilityProbe built with 1000,
 * and stores the address in activeDevice when testIt returns true. Scan starts that task through
 * ScanFast, which uses the shared thread pool on Honeycomb and later so several probes can run at
 * once.
 */
package com.tallato.ipv6lib;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

public class neighborScanner {
    
   static Context c = ipv6App.getContext();
    private String activeDevice;

    public void Scan(String ipv6Addr) {          
       ScanFast(new Scan(),ipv6Addr);
    }
 
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <T> void ScanFast(AsyncTask<T, ?, ?> Scan, T... ipv6Addr)
    {
        // Run in parallel on the thread pool where available
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            Scan.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ipv6Addr);
        else
            Scan.execute(ipv6Addr);
    }

    private class Scan extends AsyncTask<String, Integer, Integer>
    {
        @Override
        protected Integer doInBackground(String... ipv6Addr)
        {
            reachabilityProbe prober;
            String ip = ipv6Addr[0];
            
            prober = new reachabilityProbe(1000);

            try {
               if (prober.testIt(ip)) {
                  // Written from the background thread; the task's result is always 1, whether or
                  // not the address answered.
                  activeDevice = ip;
                  Log.d("IPv6", "Found a LIVE ONE! " + activeDevice);
               }
            } catch (IOException e) {
               // A failed probe is only logged, and activeDevice stays unchanged.
               e.printStackTrace();
            }
            return 1;
        }

        @Override
        protected void onProgressUpdate(Integer... foundSoFar)
        {
        }

        @Override
        protected void onPostExecute(Integer found)
        {
        }
    }
}

/*
 * Callback contract through which a scan reports its resulting Target list.
 */
package com.tallato.ipv6lib;

import java.util.ArrayList;

public interface AsyncScanResponse {
    void scanFinish(ArrayList<Target> outputSet);
    void multicastOrBroadcastScanFinish(ArrayList<Target> outputSet);
}

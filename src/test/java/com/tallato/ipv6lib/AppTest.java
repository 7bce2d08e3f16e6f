/*
 * Base class for the Robolectric UI tests: it resets the app's static state before each test and
 * offers helpers to open a tab, tap a button, read and type text, wait on the main looper and fake
 * a Wi-Fi connection. newProcess runs first; a test then usually calls startTab to get a screen,
 * drives it with clickButton and type, and reads the outcome with text. When a background task
 * fills a view, the test waits on it with waitUntil. Subclasses use app, which newProcess assigns.
 */
package com.tallato.ipv6lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.tallato.ipv6.ipv6UtilityFree;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Robolectric keeps the app's classes loaded from one test to the next, with a new Application
 * each time. Before each test the static copies of the context, preferences and connectivity
 * service are pointed at the new application and the app starts again, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Classes whose non-final static fields hold state that lives as long as the process. Each
     * name must load exactly as written, or Class.forName throws ClassNotFoundException and every
     * test fails in setup.
     */
    static final String[] STATEFUL = {
            "com.tallato.ipv6lib.storageUtils", "com.tallato.ipv6lib.networkUtilities", "com.tallato.ipv6lib.screenUtils",
            "com.tallato.ipv6lib.fileParseUtils", "com.tallato.ipv6lib.timeUtils", "com.tallato.ipv6lib.Target",
            "com.tallato.ipv6lib.tools", "com.tallato.ipv6lib.EditTarget", "com.tallato.ipv6lib.v6news",
            "com.tallato.ipv6lib.myv6interfaces", "com.tallato.ipv6lib.neighborhoodScanner", "com.tallato.ipv6lib.neighborScanner",
            "com.tallato.ipv6lib.HealthGridPopulator", "com.tallato.ipv6.HealthGridPopulatorFree",
            "com.tallato.ipv6lib.userInputActivity", "com.tallato.ipv6lib.scanTab"};

    /**
     * The Application of the current test, reassigned in newProcess before anything else runs.
     */
    protected Application app;

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // All reset preference fields share this one handle, and each Editor field gets its own
        // result from prefs.edit().
        SharedPreferences prefs = app.getSharedPreferences("PrefsFile", Context.MODE_PRIVATE);
        for (String name : STATEFUL) {
            for (Field f : Class.forName(name).getDeclaredFields()) {
                // Only non-final statics are set: there are no instances whose fields could be
                // touched, and reflection cannot set a static final field.
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                f.setAccessible(true);
                // Fields are matched on their exact declared type, so a field declared as Activity
                // or Object is left alone. A List field is cleared in place, which throws
                // NullPointerException if that field is still null.
                if (f.getType() == Context.class) f.set(null, app);
                else if (f.getType() == SharedPreferences.class) f.set(null, prefs);
                else if (f.getType() == SharedPreferences.Editor.class) f.set(null, prefs.edit());
                else if (f.getType() == ConnectivityManager.class) f.set(null, app.getSystemService(Context.CONNECTIVITY_SERVICE));
                else if (f.getType() == List.class) ((List<?>) f.get(null)).clear();
            }
        }
        ((ipv6App) app).onCreate();
    }

    /** Starts the launcher, then the activity that its tab at that index holds. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> startTab(int index) throws Exception {
        // The launcher is set up first so that it builds its TabHost. The tab's activity is then
        // built directly from the intent that its tab spec holds.
        ipv6UtilityFree launcher = Robolectric.buildActivity(ipv6UtilityFree.class).setup().get();
        TabHost tabHost = launcher.getTabHost();
        // index picks a tag from R.array.tabs, so it must lie within that array, and the tag must
        // match a spec that the launcher added.
        String tag = app.getResources().getStringArray(R.array.tabs)[index];
        Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent();
        // The cast is unchecked, so a caller that asks for the wrong T only gets a
        // ClassCastException where the result is used as T.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /**
     * Runs the main looper until the condition holds, for at most 60 seconds. It runs every
     * millisecond, as a device's main thread would, since background tasks post views' text.
     */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            // Idling comes before the check, so tasks that are already posted run first, and a
            // condition they satisfy returns without any sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(1);
        }
        // After the deadline the condition is checked once more, so a result posted during the
        // last sleep still passes; otherwise the test fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Clicks the button with that text, as a tap would, through its android:onClick binding. */
    protected static void clickButton(Activity activity, String text) {
        // The search covers the whole decor view depth-first, so when two buttons share a label,
        // the first one found wins.
        Button b = findButton(activity.getWindow().getDecorView(), text);
        assertTrue("no button " + text, b != null);
        b.performClick();
        // Idling runs whatever the click posted to the main looper before the caller checks any
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button findButton(View v, String text) {
        // contentEquals needs the whole label to match, so a button whose text only starts with
        // the given text is not found.
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    protected static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is not in the activity's layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String s) {
        ((TextView) activity.findViewById(id)).setText(s);
    }

    /** A loopback port that nothing listens on. */
    protected static int closedPort() throws Exception {
        // Port 0 makes the OS pick a free port, and the socket closes on return. The port is
        // therefore very likely, but not certain, to stay unused.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Wi-Fi connected to ssid, with that address and netmask (dotted) from DHCP. */
    protected void setWifi(String ssid, String address, String netmask) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks Wi-Fi as a connected network, so code that checks connectivity sees Wi-Fi as up.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // Takes the int form that WifiInfo derives from the address, so the DHCP address and the
        // connection address agree.
        dhcp.ipAddress = info.getIpAddress();
        dhcp.netmask = Integer.reverseBytes(java.nio.ByteBuffer.wrap(InetAddress.getByName(netmask).getAddress()).getInt());
        shadowOf(wm).setDhcpInfo(dhcp);
    }
}

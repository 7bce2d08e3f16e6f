/*
 * Robolectric tests of the target-health screen, each started with AppTest's startTab(6). They
 * cover its coloured grid, and the probing service run against local TCP and HTTP servers and
 * under Wi-Fi, mobile and no-network states. They also cover the editor's add, edit and delete,
 * and the settings, upsell and log buttons. Each test replaces the shared ipv6App.TL with targets
 * built from JSON by target() and targets(), then checks results in that list or, after calling
 * ipv6App.onCreate again, in what was saved. The service reports to the screen through the static
 * HealthGridPopulatorFree.mReceiver carried in its intent.
 */
package com.tallato.ipv6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.tallato.ipv6lib.AppTest;
import com.tallato.ipv6lib.EditTarget;
import com.tallato.ipv6lib.MultiSpinner;
import com.tallato.ipv6lib.Target;
import com.tallato.ipv6lib.TargetList;
import com.tallato.ipv6lib.Upseller;
import com.tallato.ipv6lib.ipv6App;
import com.tallato.ipv6lib.storageUtils;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class HealthTest extends AppTest {

    /**
     * Values go into the JSON unescaped, so they must hold no quote; ssids is pasted inside the
     * SSIDLIST brackets, so "\"HomeNet\"" gives ["HomeNet"] and "" an empty list. Every target
     * starts enabled; a test that needs one off edits the text.
     */
    static String target(String fname, String uri, int type, boolean result, int fc, int ft, long tstamp, String ssids) {
        return "{\"fname\":\"" + fname + "\",\"uri\":\"" + uri + "\",\"enable\":true,\"result\":" + result + ",\"tstamp\":"
                + tstamp + ",\"type\":" + type + ",\"fc\":" + fc + ",\"ft\":" + ft + ",\"SSIDLIST\":[" + ssids + "]}";
    }

    /**
     * Replaces the shared target list outright; with no arguments String.join gives "" and the
     * list is empty.
     */
    static void targets(String... json) throws Exception {
        ipv6App.TL = new TargetList(new JSONObject("{\"targets\":[" + String.join(",", json) + "]}"));
    }

    /**
     * First target with that name, or null.
     */
    private Target find(String fname) {
        for (Target t : ipv6App.TL.getTargetList()) if (t.getFname().equals(fname)) return t;
        return null;
    }

    private Button gridButton(HealthGridPopulatorFree screen, int position) {
        GridView grid = screen.findViewById(R.id.gridView);
        // A null convertView makes the adapter build a fresh button from the current targets
        // rather than return the one on screen.
        return (Button) grid.getAdapter().getView(position, null, grid);
    }

    /** The button's background is a ripple over the shape that carries the colour. */
    private static ColorFilter filter(Button b) {
        return ((LayerDrawable) b.getBackground()).getDrawable(0).getColorFilter();
    }

    private void network(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Installs a NetworkInfo for that network type, connected or disconnected, for the code
        // under test to read.
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void gridColoursEachTargetByItsLastProbe() throws Exception {
        long now = System.currentTimeMillis();
        // The rows show how result, fc and ft set the colour: result true is good, fc 1 of ft 3
        // with result false is warn, and fc 3 of 3 is bad; stale differs from good only in its
        // tstamp 0, and off is disabled.
        targets(target("good", "tcp://127.0.0.1:1", 3, true, 0, 2, now, ""),
                target("warn", "tcp://127.0.0.1:2", 3, false, 1, 3, now, ""),
                target("bad", "tcp://127.0.0.1:3", 3, false, 3, 3, now, ""),
                target("stale", "tcp://127.0.0.1:4", 3, true, 0, 2, 0, ""),
                target("off", "tcp://127.0.0.1:5", 3, true, 0, 2, now, "").replace("\"enable\":true", "\"enable\":false"));
        HealthGridPopulatorFree screen = this.<HealthGridPopulatorFree>startTab(6).get();
        int[] colours = {R.color.targetGoodColor, R.color.targetWarnColor, R.color.targetBadColor, R.color.targetGoodColor};
        String[] names = {"good", "warn", "bad", "stale"};
        for (int i = 0; i < 4; i++) {
            Button b = gridButton(screen, i);
            assertTrue(b.getText().toString(), b.getText().toString().matches(names[i] + " - \\d+ (Secs|Mins|Hrs).* Ago"));
            assertEquals(new PorterDuffColorFilter(app.getColor(colours[i]), PorterDuff.Mode.MULTIPLY), filter(b));
            // Only the stale target, last probed at tstamp 0, is drawn at alpha 160 instead of
            // full.
            assertEquals(i == 3 ? 160 : 255, b.getBackground().getAlpha());
        }
        GridView grid = screen.findViewById(R.id.gridView);
        // Reuses the bad target's coloured button as convertView for the disabled target, so the
        // null filter proves the adapter clears an old colour instead of keeping it.
        assertNull(filter((Button) grid.getAdapter().getView(4, gridButton(screen, 2), grid)));

        // Changes the result in place with fc still 1; after Refresh the warn row turns good, so a
        // true result outweighs the failure count.
        find("warn").setResult(true);
        clickButton(screen, "Refresh");
        assertEquals(new PorterDuffColorFilter(app.getColor(R.color.targetGoodColor), PorterDuff.Mode.MULTIPLY),
                filter(gridButton(screen, 1)));
    }

    @Test
    public void serviceProbesTheWifiTargetsAndReportsToTheScreen() throws Exception {
        // Wi-Fi joined to HomeNet, which the open target's SSID list names.
        setWifi("HomeNet", "127.0.0.1", "255.255.255.252");
        // Port 0 picks a free port on each loopback address; the handler answers 200 for /health
        // and 500 for any other path, with -1 meaning no body.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
        HttpServer web6 = HttpServer.create(new InetSocketAddress("::1", 0), 5);
        for (HttpServer server : new HttpServer[]{web, web6}) {
            server.createContext("/", x -> {
                x.sendResponseHeaders(x.getRequestURI().getPath().equals("/health") ? 200 : 500, -1);
                x.close();
            });
            server.start();
        }
        String site = "http://127.0.0.1:" + web.getAddress().getPort();
        try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            int closed = closedPort();
            // Expected outcomes: open connects to the listening socket, closed fails and counts fc
            // 1, and mobile only is type 1 and stays unprobed on Wi-Fi. Web gets 200, web error
            // starts true but gets 500, web6 reaches the IPv6 server through a bracketed literal,
            // and echo pings ::1.
            targets(target("open", "tcp://127.0.0.1:" + listener.getLocalPort(), 0, false, 0, 3, 0, "\"HomeNet\""),
                    target("closed", "tcp://127.0.0.1:" + closed, 3, false, 0, 3, 0, ""),
                    target("mobile only", "tcp://127.0.0.1:" + closed, 1, false, 0, 3, 0, ""),
                    target("web", site + "/health", 2, false, 0, 3, 0, ""),
                    target("web error", site + "/broken", 2, true, 0, 3, 0, ""),
                    target("web6", "http://[::1]:" + web6.getAddress().getPort() + "/health", 2, false, 0, 3, 0, ""),
                    target("echo", "ping://::1", 3, false, 0, 3, 0, ""));
            HealthGridPopulatorFree screen = this.<HealthGridPopulatorFree>startTab(6).get();
            // Opening the screen starts the service itself, asked to run in the foreground.
            Intent run = shadowOf(screen).getNextStartedService();
            assertEquals(TargetProbingSvcFree.class.getName(), run.getComponent().getClassName());
            assertTrue(run.getBooleanExtra("FOREGROUND", false));

            TargetProbingSvcFree service = Robolectric.buildService(TargetProbingSvcFree.class, run).create().get();
            // Runs one probing pass directly on the test thread, then waits for the screen to show
            // the finished status.
            service.onHandleIntent(run);
            waitUntil(() -> text(screen, R.id.statusText).startsWith("Finished probing targets on"));
            assertTrue(text(screen, R.id.statusText).contains("HomeNet"));
            assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressBar1).getVisibility());
            assertTrue(find("open").getResult());
            assertFalse(find("closed").getResult());
            assertEquals(1, find("closed").getFc());
            assertTrue(find("web").getResult());
            assertFalse(find("web error").getResult());
            assertTrue(find("web6").getResult());
            assertTrue(find("echo").getResult());
            // tstamp 0 left untouched makes the elapsed seconds huge, which shows the target was
            // skipped.
            assertTrue(find("mobile only").getSecsElapsedSinceLastProbe() > 1000000);
            assertEquals(new PorterDuffColorFilter(app.getColor(R.color.targetGoodColor), PorterDuff.Mode.MULTIPLY),
                    filter(gridButton(screen, 0)));
            // The saved JSON keeps the list's order, so index 0 is open and index 1 is closed.
            String saved = storageUtils.retrieveString("monitorJsonPersistentString");
            assertTrue(saved, saved.endsWith("]}"));
            TargetList stored = new TargetList(new JSONObject(saved));
            assertTrue(stored.getTargetList().get(0).getResult());
            assertEquals(1, stored.getTargetList().get(1).getFc());

            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // A pass schedules the next one; firing that alarm must start the service again.
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
            assertNotNull(alarm);
            shadowOf(alarms).fireAlarm(alarm);
            waitUntil(() -> true);
            Intent next = shadowOf(app).getNextStartedService();
            // Skips other started services until one carries the screen's receiver, compared by
            // identity; running out leaves null and fails the assertion below.
            while (next != null && next.getParcelableExtra("receiverTag") != HealthGridPopulatorFree.mReceiver) {
                next = shadowOf(app).getNextStartedService();
            }
            assertNotNull(next);
            assertEquals(TargetProbingSvcFree.class.getName(), next.getComponent().getClassName());
        } finally {
            // Stops both servers even when an assertion fails; the socket is closed by
            // try-with-resources.
            web.stop(0);
            web6.stop(0);
        }
    }

    @Test
    public void serviceReportsMobileDisabledAndNoNetworkRuns() throws Exception {
        targets(target("mobile", "ping://127.0.0.1", 1, false, 0, 3, 0, ""));
        HealthGridPopulatorFree screen = this.<HealthGridPopulatorFree>startTab(6).get();
        // One service and one intent are reused for four passes, each checked by the status text
        // that reaches the screen through the receiver in the intent.
        Intent run = new Intent(app, TargetProbingSvcFree.class).putExtra("receiverTag", HealthGridPopulatorFree.mReceiver);
        TargetProbingSvcFree service = Robolectric.buildService(TargetProbingSvcFree.class, run).create().get();

        network(ConnectivityManager.TYPE_WIFI, false);
        network(ConnectivityManager.TYPE_MOBILE, true);
        service.onHandleIntent(run);
        waitUntil(() -> text(screen, R.id.statusText).equals(app.getString(R.string.finishedprobingmobile)));
        assertTrue(find("mobile").getResult());

        // Only a type 2 target remains, so on mobile nothing is left to probe.
        targets(target("wifi", "ping://127.0.0.1", 2, false, 0, 3, 0, ""));
        service.onHandleIntent(run);
        waitUntil(() -> text(screen, R.id.statusText).equals(app.getString(R.string.noTargetsToProbeMobile)));

        // With probing turned off, the pass reports that instead.
        storageUtils.saveBoolean("ProbingEnabled", false);
        service.onHandleIntent(run);
        waitUntil(() -> text(screen, R.id.statusText).equals(app.getString(R.string.probingdisabled)));

        storageUtils.saveBoolean("ProbingEnabled", true);
        // Probing back on but no network connected gives the no-network status.
        network(ConnectivityManager.TYPE_MOBILE, false);
        service.onHandleIntent(run);
        waitUntil(() -> text(screen, R.id.statusText).equals(app.getString(R.string.nonetworkerror)));
    }

    private EditTarget openEditor(Intent intent) {
        assertEquals(EditTarget.class.getName(), intent.getComponent().getClassName());
        // Checks that the intent names EditTarget, then builds that editor through setup.
        return Robolectric.buildActivity(EditTarget.class, intent).setup().get();
    }

    private EditTarget addScreen(HealthGridPopulatorFree screen) {
        clickButton(screen, "Add");
        return openEditor(shadowOf(app).getNextStartedActivity());
    }

    private void fill(EditTarget editor, String name, String host, int protocol, String port, String trail, int networkType) {
        type(editor, com.tallato.ipv6lib.R.id.fnameinput, name);
        type(editor, com.tallato.ipv6lib.R.id.HostOrIPinput, host);
        ((Spinner) editor.findViewById(R.id.protocolSpinner1)).setSelection(protocol);
        // Lets anything the protocol selection posted run before port and trail are typed.
        waitUntilIdle();
        type(editor, R.id.portinput, port);
        type(editor, R.id.urlTrail, trail);
        type(editor, R.id.ftinput, "3");
        ((ToggleButton) editor.findViewById(R.id.toggleEnable)).setChecked(true);
        RadioGroup types = editor.findViewById(R.id.typeOfNetworkSelection);
        // networkType picks the radio button by position; in the add test, position 4 is saved as
        // type 4.
        types.check(types.getChildAt(networkType).getId());
    }

    /** Whether the window's options panel is open, as the platform's PhoneWindow records it. */
    private static boolean optionsPanelOpen(android.app.Activity activity) throws Exception {
        // Throws when the window's class lacks this method or the state lacks isOpen.
        java.lang.reflect.Method panel = activity.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
        panel.setAccessible(true);
        Object state = panel.invoke(activity.getWindow(), android.view.Window.FEATURE_OPTIONS_PANEL, true);
        java.lang.reflect.Field open = state.getClass().getDeclaredField("isOpen");
        open.setAccessible(true);
        return open.getBoolean(state);
    }

    private static void waitUntilIdle() {
        // Runs every task now queued on the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void addSavesANewTargetAndRefusesDuplicatesAndBlanks() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Registers two configured networks; the SSIDs carry quotes as WifiConfiguration stores
        // them, and only HomeNet ends up ticked.
        for (String ssid : new String[]{"\"Office\"", "\"HomeNet\""}) {
            WifiConfiguration c = new WifiConfiguration();
            c.SSID = ssid;
            wifi.addNetwork(c);
        }
        targets();
        HealthGridPopulatorFree screen = this.<HealthGridPopulatorFree>startTab(6).get();
        EditTarget editor = addScreen(screen);
        // No target exists yet, so the editor hides Delete.
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.deleteTargetButton).getVisibility());
        fill(editor, "Web", "127.0.0.1", 1, "8080", "/health", 4);
        editor.findViewById(R.id.multi_spinner).performClick();
        AlertDialog networks = ShadowAlertDialog.getLatestAlertDialog();
        // Ticks the first choice, which the assertion below shows is HomeNet; OK then closes the
        // dialog and puts the ticks into the spinner's text.
        shadowOf(networks).clickOnItem(0);
        networks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntilIdle();
        assertEquals("HomeNet", ((MultiSpinner) editor.findViewById(R.id.multi_spinner)).getSelectedItems());
        clickButton(editor, "Save");
        assertEquals("Added Web", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());

        Target added = find("Web");
        // Protocol position 1 yields http, and port and trail are joined into the URI.
        assertEquals("http://127.0.0.1:8080/health", added.getUri());
        assertEquals(4, added.getType());
        assertEquals("[HomeNet]", added.getSsids().toString());
        ((ipv6App) app).onCreate();
        assertEquals("http://127.0.0.1:8080/health", find("Web").getUri());

        // The same target a second time is refused with targetadderror, and the editor stays open.
        EditTarget again = addScreen(screen);
        fill(again, "Web", "127.0.0.1", 1, "8080", "/health", 4);
        again.findViewById(R.id.multi_spinner).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        clickButton(again, "Save");
        assertEquals(app.getString(R.string.targetadderror), ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());

        // A blank name is refused too, so only the first target remains.
        EditTarget blank = addScreen(screen);
        fill(blank, "", "::1", 0, "", "", 3);
        clickButton(blank, "Save");
        assertEquals(app.getString(R.string.targetsaveerrorblank), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ipv6App.TL.getCount());
    }

    @Test
    public void tappingATargetEditsIt() throws Exception {
        targets(target("ssh", "tcp://127.0.0.1:22", 3, true, 0, 2, 0, ""));
        HealthGridPopulatorFree screen = this.<HealthGridPopulatorFree>startTab(6).get();
        gridButton(screen, 0).performClick();
        EditTarget editor = openEditor(shadowOf(app).getNextStartedActivity());
        assertEquals("ssh", text(editor, R.id.fnameinput));
        assertEquals("127.0.0.1", text(editor, R.id.HostOrIPinput));
        assertEquals("22", text(editor, R.id.portinput));

        type(editor, R.id.fnameinput, "ssh box");
        type(editor, R.id.HostOrIPinput, "::1");
        type(editor, R.id.portinput, "2222");
        clickButton(editor, "Save");
        assertEquals("Saved ssh box", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ipv6App.TL.getCount());
        // Editing replaces the target instead of adding one, and the IPv6 host is bracketed in the
        // URI.
        assertEquals("tcp://[::1]:2222", find("ssh box").getUri());
        ((ipv6App) app).onCreate();
        assertEquals("tcp://[::1]:2222", find("ssh box").getUri());
    }

    @Test
    public void deleteAsksThenRemovesTheTarget() throws Exception {
        targets(target("ssh", "tcp://127.0.0.1:22", 3, true, 0, 2, 0, ""), target("dns", "tcp://127.0.0.1:53", 3, true, 0, 2, 0, ""));
        HealthGridPopulatorFree screen = this.<HealthGridPopulatorFree>startTab(6).get();
        gridButton(screen, 0).performClick();
        EditTarget editor = openEditor(shadowOf(app).getNextStartedActivity());
        clickButton(editor, "Delete");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Delete asks first; only the positive button removes the target.
        assertEquals("Delete ssh?", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntilIdle();
        assertEquals("Deleted ssh", ShadowToast.getTextOfLatestToast());
        assertEquals(null, find("ssh"));
        ((ipv6App) app).onCreate();
        // After reloading, only dns is left.
        assertEquals(1, ipv6App.TL.getCount());
        assertEquals("dns", ipv6App.TL.getTargetList().get(0).getFname());
    }

    @Test
    public void settingsUpsellAndLogButtons() throws Exception {
        targets(target("ssh", "tcp://127.0.0.1:22", 3, true, 0, 2, 0, ""));
        HealthGridPopulatorFree screen = this.<HealthGridPopulatorFree>startTab(6).get();
        clickButton(screen, "Settings");
        // Settings opens the options menu rather than another activity.
        assertTrue(optionsPanelOpen(screen));

        String upsell = app.getString(R.string.upsellURL);
        clickButton(screen, "Pro");
        // Pro on the screen opens the upsell address directly.
        assertEquals(upsell, shadowOf(screen).getNextStartedActivity().getDataString());

        clickButton(screen, "Log");
        // Log shows the demo dialog.
        assertEquals(app.getString(R.string.DemoDialogTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        gridButton(screen, 0).performClick();
        EditTarget editor = openEditor(shadowOf(app).getNextStartedActivity());
        clickButton(editor, "Pro");
        Intent toUpseller = shadowOf(editor).getNextStartedActivity();
        // From the editor, Pro goes through Upseller, which opens the same address and finishes at
        // once.
        assertEquals(Upseller.class.getName(), toUpseller.getComponent().getClassName());
        Upseller upseller = Robolectric.buildActivity(Upseller.class, toUpseller).setup().get();
        assertEquals(upsell, shadowOf(upseller).getNextStartedActivity().getDataString());
        assertTrue(upseller.isFinishing());
    }
}

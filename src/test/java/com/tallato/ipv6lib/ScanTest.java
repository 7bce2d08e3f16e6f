package com.tallato.ipv6lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class ScanTest extends AppTest {

    /**
     * Separates adapter items with "\n--\n". Assertion messages then show the whole list, and
     * contains checks can anchor an address between newlines.
     */
    private static String lines(scanTab screen) {
        ListAdapter list = ((ListView) screen.findViewById(R.id.foundList)).getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) sb.append(list.getItem(i)).append("\n--\n");
        return sb.toString();
    }

    private static int count(scanTab screen) {
        return ((ListView) screen.findViewById(R.id.foundList)).getAdapter().getCount();
    }

    private scanTab scanned() throws Exception {
        setWifi("HomeNet", "127.0.0.1", "255.255.255.252");
        scanTab screen = this.<scanTab>startTab(0).get();
        clickButton(screen, "Scan");
        waitUntil(() -> text(screen, R.id.statusText).startsWith("Finished scanning"));
        return screen;
    }

    @Test
    public void scanListsEachLiveHostOnce() throws Exception {
        scanTab screen = scanned();
        String found = lines(screen);
        assertEquals(found, 3, count(screen));
        assertTrue(found, found.contains("localhost\n127.0.0.1\n Unknown"));
        assertTrue(found, found.contains("\n127.0.0.2\n") && found.contains("\n127.0.0.3\n"));
        assertTrue(text(screen, R.id.statusText).endsWith(": 3 live hosts"));

        // A second scan must not duplicate entries: the count stays 3.
        clickButton(screen, "Scan");
        waitUntil(() -> text(screen, R.id.statusText).startsWith("Finished scanning"));
        assertEquals(3, count(screen));

        // Replies to a multicast ping, and a host whose MAC is known, reach the same list.
        neighborhoodScanner scanner = new neighborhoodScanner();
        // Pointing the listener at the screen routes this scanner's results into the same list.
        scanner.delegateListener = screen;
        // Only ::1 answers here, so the list grows to four.
        scanner.ScanMulticastOrBroadcast("::1", "2");
        waitUntil(() -> count(screen) == 4);
        assertTrue(lines(screen).contains("::1\n::1\n Unknown"));
        Target pi = new Target();
        pi.setFname("pi");
        pi.setUri("ping://::1");
        pi.setMacAddress("b8:27:eb:12:34:56");
        Target piAgain = new Target();
        piAgain.setUri("ping://127.0.0.1");
        // Both addresses are already listed, so the count stays at 4 even though one target brings
        // a name and MAC. The wait is on the task list emptying because no count change would
        // signal completion.
        scanner.ScanIt(new ArrayList<>(Arrays.asList(piAgain, pi)));
        waitUntil(() -> scanTab.allAsyncScanTasks.isEmpty());
        assertEquals(4, count(screen));

        Target other = new Target();
        other.setUri("ping://127.0.0.4");
        other.setMacAddress("b8:27:eb:12:34:56");
        // A new address sharing a known MAC is still a new entry. Its line shows the MAC followed
        // by a vendor name.
        scanner.ScanIt(new ArrayList<>(Arrays.asList(other)));
        waitUntil(() -> count(screen) == 5);
        assertTrue(lines(screen).contains("127.0.0.4\nb8:27:eb:12:34:56 Raspberry Pi Foundation"));
    }

    @Test
    public void foundHostsAreAddedToTheMonitor() throws Exception {
        // An empty stored target list, loaded by re-running onCreate, makes the monitor start with
        // no targets.
        storageUtils.saveString("monitorJsonPersistentString", "{\"targets\":[]}");
        ((ipv6App) app).onCreate();
        scanTab screen = scanned();
        clickButton(screen, "Add to monitor");
        assertEquals(3, ipv6App.TL.getCount());
        JSONObject stored = new JSONObject(storageUtils.retrieveString("monitorJsonPersistentString"));
        assertEquals(3, stored.getJSONArray("targets").length());
        // JSONObject.toString escapes "/" as "\/", hence the doubled backslashes in the expected
        // text.
        assertTrue(stored.toString().contains("ping:\\/\\/127.0.0.2"));

        // Tab 6's grid must show the same three targets.
        com.tallato.ipv6.HealthGridPopulatorFree grid = this.<com.tallato.ipv6.HealthGridPopulatorFree>startTab(6).get();
        assertEquals(3, ((android.widget.GridView) grid.findViewById(R.id.gridView)).getAdapter().getCount());
    }

    @Test
    public void cancelStopsTheRunningScan() throws Exception {
        setWifi("HomeNet", "127.0.0.1", "255.255.255.0");
        scanTab screen = this.<scanTab>startTab(0).get();
        clickButton(screen, "Scan");
        assertTrue(text(screen, R.id.statusText).contains("256 addresses"));
        clickButton(screen, "Cancel");
        assertTrue(scanTab.allAsyncScanTasks.isEmpty());
        // After a second for in-flight probes to settle, the status must still be the cancelling
        // text. Fewer than 254 hosts (256 minus network and broadcast) shows the scan stopped
        // early.
        Thread.sleep(1000);
        waitUntil(() -> true);
        assertEquals(app.getString(R.string.cancellingscan), text(screen, R.id.statusText));
        assertTrue(count(screen) < 254);
    }

    @Test
    public void intentServiceProbesTheGivenHosts() throws Exception {
        // startScanList only starts a service intent. The test takes the recorded intent from
        // Robolectric and calls onHandleIntent itself on this thread.
        neighborhoodScannerIntentService.startScanList(app, new ArrayList<>(Arrays.asList("127.0.0.1")));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(neighborhoodScannerIntentService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(neighborhoodScannerIntentService.class, intent).create().get().onHandleIntent(intent);
        boolean logged = false;
        // The probe's result is visible only as a message under the "IPv6" log tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IPv6")) {
            logged |= item.msg.equals("Found a LIVE ONE! 127.0.0.1");
        }
        assertTrue(logged);
    }
}

/*
 * Tests the launcher activity and the options menu shared by the tabs. It checks the stored target
 * list and the tab layout at startup, settings dialogs that accept or refuse values and keep them
 * across a restart, and menu items that send mail, open links or show release notes. Settings are
 * read back through the static fields of ipv6Utility, which hold the stored values again once a
 * new launcher is set up.
 */
package com.tallato.ipv6lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TabHost;

import com.tallato.ipv6.HealthGridPopulatorFree;
import com.tallato.ipv6.ipv6UtilityFree;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class LauncherTest extends AppTest {

    @Test
    public void startsFromManifestWithSevenTabsAndTheStoredTargetList() throws Exception {
        // A JSON list with one target is stored before onCreate runs again, so the app loads it as
        // it would at startup.
        storageUtils.saveString("monitorJsonPersistentString",
                "{\"targets\":[{\"fname\":\"kept\",\"uri\":\"tcp://127.0.0.1:7\",\"enable\":true,\"result\":true,"
                        + "\"tstamp\":0,\"type\":3,\"fc\":0,\"ft\":2}]}");
        ((ipv6App) app).onCreate();
        assertEquals("kept", ipv6App.TL.getTargetList().get(0).getFname());

        // Asking the package manager for the launch intent checks that the manifest names
        // ipv6UtilityFree as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ipv6UtilityFree.class.getName(), launch.getComponent().getClassName());
        ipv6UtilityFree launcher = Robolectric.buildActivity(ipv6UtilityFree.class, launch).setup().get();
        TabHost tabHost = launcher.getTabHost();
        // Expected classes in tab order; the loop compares each spec's intent with the tag at the
        // same index.
        Class<?>[] screens = {scanTab.class, tools.class, connect.class, myv6interfaces.class, typesOfv6.class,
                v6news.class, HealthGridPopulatorFree.class};
        String[] tabs = app.getResources().getStringArray(R.array.tabs);
        assertEquals(7, tabs.length);
        for (int i = 0; i < screens.length; i++) {
            Intent content = shadowOf(shadowOf(tabHost).getSpecByTag(tabs[i])).getContentAsIntent();
            assertEquals(screens[i].getName(), content.getComponent().getClassName());
        }
    }

    @Test
    public void settingsKeepValidEntriesAcrossARestartAndRefuseOthers() throws Exception {
        // Kept so that it can be paused and stopped before the restart further down.
        ActivityController<ipv6UtilityFree> launcher = Robolectric.buildActivity(ipv6UtilityFree.class).setup();
        tools screen = this.<tools>startTab(1).get();

        enterSetting(screen, R.id.PingTTL, "77");
        // 256 is refused, so PingTTL stays at 77; 255 is the largest value that fits in one byte.
        enterSetting(screen, R.id.PingTTL, "256");
        // Non-numeric text is refused; the valid 12 that follows is kept.
        enterSetting(screen, R.id.TraceHops, "abc");
        enterSetting(screen, R.id.TraceHops, "12");
        // An unparsable server leaves DNSserver empty.
        enterSetting(screen, R.id.DNSserver, "not an address");
        enterSetting(screen, R.id.WhoisServer, "127.0.0.1");
        assertEquals(77, ipv6Utility.PingTTL);
        assertEquals(12, ipv6Utility.TraceHops);
        assertEquals("", ipv6Utility.DNSserver);
        enterSetting(screen, R.id.PingCount, "9");
        // The negative button cancels, so PingCount keeps 3 even though 9 was typed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ipv6Utility.PingCount);
        shadowOf(screen).clickMenuItem(R.id.QueryType);
        // Item 2 of the query-type list is PTR, as checked after the restart.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(screen).clickMenuItem(R.id.preferIPv6Addresses);
        // Item 0 turns the IPv6 preference on, and the JVM system property is set as well.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("true", System.getProperty("java.net.preferIPv6Addresses"));

        launcher.pause().stop();
        // The statics are cleared, so the values seen after the new launcher starts must come from
        // storage.
        ipv6Utility.PingTTL = 0;
        ipv6Utility.TraceHops = 0;
        ipv6Utility.WhoisServer = "";
        ipv6Utility.SupportedQueryTypeIndex = 0;
        ipv6Utility.preferIPv6Addr = false;
        Robolectric.buildActivity(ipv6UtilityFree.class).setup();
        assertEquals(77, ipv6Utility.PingTTL);
        assertEquals(12, ipv6Utility.TraceHops);
        assertEquals("127.0.0.1", ipv6Utility.WhoisServer);
        assertEquals("PTR", ipv6Utility.SupportedQueryTypeArray[ipv6Utility.SupportedQueryTypeIndex]);
        assertTrue(ipv6Utility.preferIPv6Addr);

        // Restore defaults resets the settings, for example PingTTL to 64 and WhoisServer to
        // whois.iana.org.
        shadowOf(screen).clickMenuItem(R.id.RestoreDefaults);
        assertEquals(64, ipv6Utility.PingTTL);
        assertFalse(ipv6Utility.preferIPv6Addr);
        assertEquals("whois.iana.org", ipv6Utility.WhoisServer);
    }

    @Test
    public void menuItemsOpenMailBrowserAndReleaseNotes() throws Exception {
        // The stored version code (0) differs from the installed one, so the notes show once.
        tools screen = this.<tools>startTab(1).get();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Version 1.0"));
        // Clearing the dialog record means a null result below proves that the next screen showed
        // no dialog.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(typesOfv6.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(screen).clickMenuItem(R.id.SendFeedback);
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Item ids and expected URIs are parallel arrays, and two of the items open the same
        // search.
        int[] browserItems = {R.id.RateApp, R.id.getIPv6_Pro, R.id.DonateSupport, R.id.PrivacyPolicy};
        String[] urls = {"market://details?id=com.tallato.ipv6", "market://search?q=ipv6+utility+pro",
                "market://search?q=ipv6+utility+pro", "https://www.example.com/privacy"};
        for (int i = 0; i < browserItems.length; i++) {
            shadowOf(screen).clickMenuItem(browserItems[i]);
            Intent view = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }
        shadowOf(screen).clickMenuItem(R.id.VersionItem);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Version 1.0"));
    }

    /**
     * Opens a setting from the menu, types value into the dialog's EditText and confirms; the cast
     * throws if the dialog's view is not an EditText. Idling then runs what the confirm posted.
     */
    static void enterSetting(parentActivity screen, int item, String value) {
        shadowOf(screen).clickMenuItem(item);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

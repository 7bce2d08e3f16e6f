/*
 * Drives three screens through Robolectric: the My IPv6 tab (index 3), the ULA generator it opens,
 * and the address-types tab (index 4). Each test builds its screen fresh with the AppTest helpers,
 * taps buttons as a user would, and checks the views, dialogs, toasts and started intents that
 * result. Buttons in the generated lists are found by a text prefix, because their labels start
 * with the interface or type name and then carry more text.
 */
package com.tallato.ipv6lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AddressScreensTest extends AppTest {

    /**
     * Returns the first child whose label begins with start. Every child is cast to Button, so a
     * child of any other kind throws ClassCastException. When no label matches, the test fails
     * with an AssertionError that names the prefix.
     */
    private static Button buttonStartingWith(LinearLayout list, String start) {
        for (int i = 0; i < list.getChildCount(); i++) {
            Button b = (Button) list.getChildAt(i);
            if (b.getText().toString().startsWith(start)) return b;
        }
        throw new AssertionError("no button " + start);
    }

    @Test
    public void interfaceListShowsLoopbackAndRefreshesWithoutDuplicates() throws Exception {
        myv6interfaces screen = this.<myv6interfaces>startTab(3).get();
        LinearLayout ifs = screen.findViewById(R.id.foundIFs);
        LinearLayout ips = screen.findViewById(R.id.foundIPs);
        // The label starts with the interface name and a newline, so matching "lo\n" skips other
        // names that only begin with lo.
        Button lo = buttonStartingWith(ifs, "lo\n");
        // Either loopback address is accepted, so the check holds whether lo lists IPv4, IPv6 or
        // both.
        assertTrue(lo.getText().toString().contains("127.0.0.1") || lo.getText().toString().contains("::1"));
        assertTrue(text(screen, R.id.infospace2).contains("Addresses in the connection tables"));

        lo.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About lo", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Loopback"));

        // The counts are taken before Refresh, so equal counts afterwards show that the lists were
        // rebuilt and did not grow.
        int interfaces = ifs.getChildCount();
        int addresses = ips.getChildCount();
        clickButton(screen, "Refresh");
        assertEquals(interfaces, ifs.getChildCount());
        assertEquals(addresses, ips.getChildCount());
    }

    @Test
    public void generatorPrependsAUniqueLocalRangeEachPress() throws Exception {
        // A non-null ANDROID_ID lets Generate succeed; setting it to null further down drives the
        // nullEUIerror path.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        myv6interfaces interfaces = this.<myv6interfaces>startTab(3).get();
        clickButton(interfaces, "Generate ULA");
        // The generator is built from the very intent that Generate ULA started, so it keeps any
        // extras that intent carries.
        Intent started = shadowOf(interfaces).getNextStartedActivity();
        addressgenerator screen = Robolectric.buildActivity(addressgenerator.class, started).setup().get();

        // Pressing Email before any Generate must raise a toast and start no activity.
        clickButton(screen, "Email");
        assertEquals("Please press 'Generate' first", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        clickButton(screen, "Generate");
        clickButton(screen, "Generate");
        String out = text(screen, R.id.textspace);
        // Captures the first four groups, 64 bits starting with fd; the last four groups are
        // printed as XXXX placeholders.
        Matcher m = Pattern.compile("Unique IPv6 Range\t\t:\t\t(fd[0-9a-f]{2}:[0-9a-f]{4}:[0-9a-f]{4}:[0-9a-f]{4}):XXXX:XXXX:XXXX:XXXX").matcher(out);
        assertTrue(out, m.find());
        // Each press prepends its block, so the first match is the newest range, and the second
        // find proves the older block is still there.
        String newest = m.group(1);
        assertTrue(m.find());
        // Splitting on the header yields one more piece than there are headers, so subtracting one
        // counts two blocks.
        assertEquals(2, out.split("##### New Unicast Local Range #####").length - 1);

        clickButton(screen, "Email");
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The subject's first 35 characters are "Unique local range " (19) plus the 16 hex digits
        // of the newest range without colons; substring throws if the subject is shorter.
        assertEquals("Unique local range " + newest.replace(":", ""), mail.getStringExtra(Intent.EXTRA_SUBJECT).substring(0, 35));
        assertEquals(out, mail.getStringExtra(Intent.EXTRA_TEXT));

        // With ANDROID_ID null, Generate shows nullEUIerror, yet the output still gains a third
        // header.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        clickButton(screen, "Generate");
        assertEquals(app.getString(R.string.nullEUIerror), ShadowToast.getTextOfLatestToast());
        assertEquals(3, text(screen, R.id.textspace).split("##### New Unicast Local Range #####").length - 1);
    }

    @Test
    public void typeButtonShowsItsDescription() throws Exception {
        typesOfv6 screen = this.<typesOfv6>startTab(4).get();
        LinearLayout buttons = screen.findViewById(R.id.v6typesButts);
        // One button per entry in typesOfv6Addresses.
        assertEquals(app.getResources().getStringArray(R.array.typesOfv6Addresses).length, buttons.getChildCount());
        buttonStartingWith(buttons, "Teredo").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About: Teredo", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("2001::/32."));
    }
}

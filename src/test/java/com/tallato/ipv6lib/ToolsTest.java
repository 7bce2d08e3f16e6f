package com.tallato.ipv6lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class ToolsTest extends AppTest {

    private String info(tools screen) {
        return text(screen, R.id.infospace);
    }

    @Test
    public void addressInfoGivesTypeAndBinaryForEachKind() throws Exception {
        tools screen = this.<tools>startTab(1).get();
        String v4Binary = "11000000 . 00000000 . 00000010 . 00000001";
        // Each row holds the input, a substring of the type description, and the start of the
        // binary form. IPv6 groups appear as two bytes joined by " : ", so 2001 gives "00100000
        // 00000001". The link-local input keeps a scope suffix.
        String[][] cases = {
                {"2001:db8::1", "Type\t\t\t-\tIPv6 Documentation-Prefix Global-Unicast", "00100000 00000001 : 00001101 10111000 : 00000000"},
                {"192.0.2.1", "Type\t\t\t-\tIPv4 Global-Unicast", v4Binary},
                {"::ffff:192.0.2.1", "IPv6 IPv4-Mapped\nMapped v4\t-\t192.0.2.1", v4Binary},
                {"fe80::fc:ff:fe00:1%eth0", "IPv6 Link-Local", "11111110 10000000 : 00000000"}};
        for (String[] c : cases) {
            type(screen, R.id.textinput, c[0]);
            clickButton(screen, "Info");
            assertTrue(info(screen), info(screen).contains(c[1]) && info(screen).contains(c[2]));
        }
    }

    @Test
    public void invalidOrBlankInputIsRefused() throws Exception {
        tools screen = this.<tools>startTab(1).get();
        // "zz" is not hex, so Info leaves the area empty and a toast suggests the other tools
        // instead.
        type(screen, R.id.textinput, "2001:db8::zz");
        clickButton(screen, "Info");
        assertEquals("", info(screen));
        assertEquals("Try Ping/Trace/Dig/Whois", ShadowToast.getTextOfLatestToast());

        // Whitespace-only input counts as blank: Ping shows the blank-input toast and never
        // reveals the status layout.
        type(screen, R.id.textinput, "  ");
        clickButton(screen, "Ping");
        assertEquals(app.getString(R.string.blankInputError), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.statusLayout).getVisibility());
    }

    @Test
    public void pingReportsReachabilityAndCommandLineOutputWithTheSettings() throws Exception {
        tools screen = this.<tools>startTab(1).get();
        // The IPv4 size line reads 16(44) because 20 IP and 8 ICMP header bytes are added to the
        // 16 data bytes. The IPv6 line reports only the data bytes.
        ipv6Utility.PingCount = 2;
        ipv6Utility.PingSize = 16;
        for (String host : new String[]{"127.0.0.1", "::1"}) {
            // Emptying the area keeps the wait below from being met by the previous host's output.
            screen.clear(null);
            type(screen, R.id.textinput, host);
            clickButton(screen, "Ping");
            waitUntil(() -> info(screen).contains("packets transmitted"));
            assertTrue(info(screen).contains(host + " Is Reachable via API"));
            assertTrue(info(screen).contains("2 packets transmitted, 2 received"));
            assertTrue(info(screen).contains(host.contains(":") ? "16 data bytes" : "16(44) bytes of data"));
        }
        waitUntil(() -> screen.findViewById(R.id.statusLayout).getVisibility() == View.GONE);
    }

    @Test
    public void traceShowsTheHopThatAnswered() throws Exception {
        // The task runs on a worker thread that ends before the main looper runs again, so every
        // line it posts is still waiting when the next one is posted.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(task);
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                // The executor cannot throw checked exceptions, so an interrupt is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        });
        tools screen = this.<tools>startTab(1).get();
        type(screen, R.id.textinput, "127.0.0.1");
        clickButton(screen, "Trace");
        waitUntil(() -> screen.findViewById(R.id.statusLayout).getVisibility() == View.GONE);
        // Loopback answers at the first hop, so no "[2]" line may appear.
        assertTrue(info(screen), info(screen).contains("Traceroute from this device to 127.0.0.1\nMax Hops\t:\t30"));
        assertTrue(info(screen), info(screen).contains("[1] 127.0.0.1 127.0.0.1 (localhost)"));
        assertFalse(info(screen).contains("[2]"));
    }

    @Test
    public void stopEndsARunningPing() throws Exception {
        tools screen = this.<tools>startTab(1).get();
        // With 100 pings the child process is still running when Stop is pressed. The 2-second
        // sleep lets at least the first reply be printed.
        ipv6Utility.PingCount = 100;
        type(screen, R.id.textinput, "127.0.0.1");
        clickButton(screen, "Ping");
        waitUntil(() -> pingProcesses() > 0);
        Thread.sleep(2000);
        clickButton(screen, "Stop");
        assertEquals(View.GONE, screen.findViewById(R.id.statusLayout).getVisibility());
        assertEquals(app.getString(R.string.cancelling), ShadowToast.getTextOfLatestToast());
        // Stop must end the child process while the output already shown, including icmp_seq=1,
        // stays.
        waitUntil(() -> pingProcesses() == 0);
        waitUntil(() -> info(screen).contains("bytes from 127.0.0.1: icmp_seq=1 "));
    }

    private static long pingProcesses() {
        // Counts direct children of the test JVM whose command path ends in "ping". A process
        // whose command cannot be read maps to "" and is not counted.
        return ProcessHandle.current().children().filter(p -> p.info().command().orElse("").endsWith("ping")).count();
    }

    @Test
    public void dnsLookupAsksTheConfiguredServer() throws Exception {
        List<Record> zone = Arrays.asList(
                new AAAARecord(Name.fromString("host.test."), DClass.IN, 300, InetAddress.getByName("2001:db8::53")),
                new ARecord(Name.fromString("host.test."), DClass.IN, 300, InetAddress.getByName("198.51.100.21")),
                new ARecord(Name.fromString("ns.test."), DClass.IN, 300, InetAddress.getByName("198.51.100.53")),
                new PTRRecord(Name.fromString("1.0.0.127.in-addr.arpa."), DClass.IN, 300, Name.fromString("localhost.test.")));
        try (Responders.Server dns = Responders.udp("127.0.0.1", 53, q -> answer(q, zone))) {
            tools screen = this.<tools>startTab(1).get();
            LauncherTest.enterSetting(screen, R.id.DNSserver, "127.0.0.1");
            ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);

            String answer = lookup(screen, 0, "host.test");
            // Compared as InetAddress values, since the screen may print the IPv6 address in
            // another textual form.
            assertEquals(InetAddress.getByName("2001:db8::53"), InetAddress.getByName(answer));
            assertEquals(answer, clipboard.getText().toString());
            assertEquals("198.51.100.21", lookup(screen, 1, "host.test"));
            // Two space-separated answers means both host.test records came back, which the stub
            // returns only for an ANY query.
            assertEquals(2, lookup(screen, 8, "host.test").split(" ").length);
            // An IPv4 input is looked up as its reverse name, matching the PTR record for
            // 1.0.0.127.in-addr.arpa.
            assertEquals("localhost.test.", lookup(screen, 2, "127.0.0.1"));
            // For a name with no records the answer line is empty and the NXDOMAIN code is shown.
            assertEquals("", lookup(screen, 0, "nohost.test"));
            assertTrue(info(screen).contains("NXDOMAIN"));
        }
    }

    /** Looks the name up with the query type at that index and returns the screen's "Answer(s):" line. */
    private String lookup(tools screen, int queryType, String name) throws Exception {
        ipv6Utility.SupportedQueryTypeIndex = queryType;
        screen.clear(null);
        type(screen, R.id.textinput, name);
        clickButton(screen, "DNS");
        waitUntil(() -> info(screen).contains("Answer(s)"));
        // Takes the text after "Answer(s):\t" up to the next newline.
        return info(screen).split("Answer\\(s\\):\t")[1].split("\n")[0];
    }

    /**
     * Builds a reply with the query's ID, the QR flag and the question echoed back. Records with
     * other names go to ADDITIONAL. Same-name records go to ANSWER when the type matches or the
     * query is ANY; otherwise they are dropped. An empty ANSWER section sets NXDOMAIN even if the
     * name exists with another type. For nohost.test, all four records land in ADDITIONAL.
     */
    private static byte[] answer(byte[] wire, List<Record> zone) {
        try {
            Message query = new Message(wire);
            Record question = query.getQuestion();
            Message reply = new Message(query.getHeader().getID());
            reply.getHeader().setFlag(Flags.QR);
            reply.addRecord(question, Section.QUESTION);
            for (Record r : zone) {
                if (!r.getName().equals(question.getName())) {
                    reply.addRecord(r, Section.ADDITIONAL);
                } else if (r.getType() == question.getType() || question.getType() == Type.ANY) {
                    reply.addRecord(r, Section.ANSWER);
                }
            }
            if (reply.getSection(Section.ANSWER).isEmpty()) reply.getHeader().setRcode(Rcode.NXDOMAIN);
            return reply.toWire();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void whoisFollowsReferralsUpToTheDepth() throws Exception {
        // A one-element array lets the lambda read a referral the test changes later.
        String[] referral = {""};
        try (Responders.Server first = Responders.tcp("127.0.0.1", 43,
                     q -> ("% first server\nwhois:        127.0.0.2\nasked: " + q).getBytes(StandardCharsets.US_ASCII));
             Responders.Server second = Responders.tcp("127.0.0.2", 43,
                     q -> ("% referred server\nnetname: TEST-NET-1\n" + referral[0]).getBytes(StandardCharsets.US_ASCII))) {
            tools screen = this.<tools>startTab(1).get();
            LauncherTest.enterSetting(screen, R.id.WhoisServer, "127.0.0.1");
            type(screen, R.id.textinput, "192.0.2.1");
            clickButton(screen, "Whois");
            // Waits on the second server's count as well as the text, so the assertions run after
            // the referral was followed.
            waitUntil(() -> second.served.get() == 1 && info(screen).contains("TEST-NET-1"));
            assertTrue(info(screen).contains("Type\t\t\t-\tIPv4"));
            assertTrue(info(screen).contains("--- 127.0.0.1 REPLIED ---\n\n% first server"));
            assertTrue(info(screen).contains("asked: 192.0.2.1"));
            assertTrue(info(screen).contains("--- 127.0.0.2 REPLIED ---\n\n% referred server\nnetname: TEST-NET-1"));

            // At depth 1 the referred server's reply is shown, and its own referral is not followed.
            referral[0] = "whois: 127.0.0.1\n";
            LauncherTest.enterSetting(screen, R.id.WhoisDepth, "1");
            clickButton(screen, "Whois");
            waitUntil(() -> second.served.get() == 2 && info(screen).contains("TEST-NET-1"));
            // Each press queries the first server once, so its count must be 2 after two presses.
            // Following the new referral would make it 3.
            shadowIdle();
            assertEquals(2, first.served.get());
        }
    }

    private static void shadowIdle() throws InterruptedException {
        // 200 ms lets worker threads post their results. Idling the main looper then runs them
        // before the count is checked.
        Thread.sleep(200);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}

/*
 * Tests how the news tab loads feeds, using a local HttpServer that serves two JSON layouts (a
 * results array, and response.docs with a nested headline) and one HTML page. Before each test the
 * server starts on a free port and the screen is built without being resumed. Each test then calls
 * getNewsWrapper with a local URL and waits for the list or a toast. checkListing checks the rows,
 * the detail dialog, and the dialog's open and share buttons.
 */
package com.tallato.ipv6lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class NewsTest extends AppTest {

    /**
     * Started before each test and stopped after it.
     */
    private HttpServer server;
    private String base;
    private v6news screen;

    /**
     * Replies 200 with the body in UTF-8; the declared length is the byte count, not the character
     * count, so non-ASCII text is sent in full.
     */
    private void serve(String path, String body) {
        server.createContext(path, x -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
    }

    @Before
    public void newsServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
        serve("/top", "{\"results\":["
                + "{\"title\":\"Routers get IPv6\",\"abstract\":\"All of them.\",\"url\":\"https://news.test/a\",\"published_date\":\"2026-12-01\"},"
                + "{\"title\":\"NAT64 explained\",\"abstract\":\"Translation.\",\"url\":\"https://news.test/b\",\"published_date\":\"2026-12-02\"}]}");
        serve("/search", "{\"response\":{\"docs\":["
                + "{\"headline\":{\"main\":\"IPv6 passes 50%\"},\"abstract\":\"Half the traffic.\",\"web_url\":\"https://news.test/c\",\"pub_date\":\"2026-11-30\"},"
                + "{\"headline\":{\"main\":\"Happy Eyeballs v3\"},\"abstract\":\"Faster.\",\"web_url\":\"https://news.test/d\",\"pub_date\":\"2026-11-29\"}]}}");
        serve("/html", "<html><body>Not found</body></html>");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The launcher is started, then the news tab's activity, short of onResume, which fetches
        // the feed named in the resources from outside this machine.
        Robolectric.buildActivity(com.tallato.ipv6.ipv6UtilityFree.class).setup();
        screen = Robolectric.buildActivity(v6news.class).create().start().postCreate(null).get();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private ListView fetch(String url, int articles) throws Exception {
        // The list fills later, so the wait polls until an adapter exists and holds exactly
        // articles rows.
        screen.getNewsWrapper(url);
        ListView list = screen.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == articles);
        return list;
    }

    private void checkListing(String path, String[] titles, String[] dates, String summary, String url) throws Exception {
        ListView list = fetch(base + path, 2);
        for (int i = 0; i < 2; i++) {
            // A null convertView makes the adapter build a new row to read.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.newstitle)).getText().toString());
            assertEquals(dates[i], ((TextView) row.findViewById(R.id.newspublishdate)).getText().toString());
        }
        // Tapping the first row opens a dialog whose title is the headline and whose message is
        // the abstract.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(titles[0], shadowOf(dialog).getTitle().toString());
        assertEquals(summary, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An always-true condition makes waitUntil idle the main looper once, so the work the tap
        // posted runs before the intent is read.
        waitUntil(() -> true);
        Intent browse = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(url, browse.getDataString());

        // A second dialog is opened to follow the share path.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> true);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("IPv6 news: " + titles[0], share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the end of the text is fixed: the title, a newline and the article URL.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(titles[0] + "\n" + url));
    }

    @Test
    public void resultsFeedIsListedOpenedAndShared() throws Exception {
        checkListing("/top", new String[]{"Routers get IPv6", "NAT64 explained"}, new String[]{"2026-12-01", "2026-12-02"},
                "All of them.", "https://news.test/a");
    }

    @Test
    public void docsFeedIsListedOpenedAndShared() throws Exception {
        // In this layout the titles come from headline.main and the dates from pub_date.
        checkListing("/search", new String[]{"IPv6 passes 50%", "Happy Eyeballs v3"}, new String[]{"2026-11-30", "2026-11-29"},
                "Half the traffic.", "https://news.test/c");
    }

    @Test
    public void aBodyThatIsNoFeedOrAnUnreachableServerIsReported() throws Exception {
        // The body is HTML rather than JSON, and newsUrlError is the toast expected for it.
        screen.getNewsWrapper(base + "/html");
        // showedToast looks at every toast shown so far, not only the latest one.
        waitUntil(() -> ShadowToast.showedToast(app.getString(R.string.newsUrlError)));

        screen.getNewsWrapper("http://127.0.0.1:" + closedPort() + "/top");
        // A refused connection gives a toast that starts with the network hint; the null check
        // covers the time before any toast exists.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Error. Is Network OK?"));
    }
}

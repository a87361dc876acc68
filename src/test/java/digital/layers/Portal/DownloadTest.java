/*
 * Robolectric tests for how the portal screen handles file links. A downloadable link shows its
 * file name in the sheet, and a DownloadManager request is queued only after the positive button.
 * Offline, the same link shows the disconnected notice instead. The bridge "download" method needs
 * a url, and PDF links open DocumentViewerActivity. Each test gets a fresh harness and portal from
 * the field initializers, and follow() drives the WebView client as a tapped link would. The
 * viewer tests point DocumentViewerActivity at a MockWebServer and wait for its progress view to
 * go away before asserting.
 */
package digital.layers.Portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;

import education.layers.app.AppHarness;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    AppHarness app = new AppHarness();
    /**
     * PortalTest.PORTAL leaves its JSON object open so callers can append fields; a bare "}" opens
     * the portal with no extra fields.
     */
    PortalActivity portal = app.openPortal(PortalTest.PORTAL + "}").get();

    /**
     * The shadow's request count tells how many downloads were enqueued, which lets a test check
     * that nothing was queued before confirmation.
     */
    static ShadowDownloadManager downloads(Activity activity) {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The given column of the last download handed to DownloadManager. */
    static String lastDownload(Activity activity, String column) {
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The cursor is closed by try-with-resources, and the loop overwrites value on each row so
        // the last row wins; an empty query returns null.
        try (android.database.Cursor cursor = manager.query(new DownloadManager.Query())) {
            String value = null;
            while (cursor.moveToNext()) value = cursor.getString(cursor.getColumnIndexOrThrow(column));
            return value;
        }
    }

    void follow(String url) {
        // Robolectric's WebView does not navigate, so the client callback is called directly;
        // settle() then runs the posted sheet updates and animations.
        shadowOf(PortalTest.webView(portal)).getWebViewClient().shouldOverrideUrlLoading(PortalTest.webView(portal), url);
        PortalTest.settle();
    }

    @Test
    public void aDownloadableLinkAsksThenHandsTheFileToDownloadManager() {
        follow("https://portal.example.com/files/report.zip");
        assertEquals("report.zip", PortalTest.text(portal, R.id.actionTitle));
        // Following the link alone queues nothing; the sheet waits for the user.
        assertEquals(0, downloads(portal).getRequestCount());

        // Confirming queues exactly one request, titled with the last path segment of the link.
        PortalTest.click(portal, R.id.btnPositive);
        assertEquals(1, downloads(portal).getRequestCount());
        assertEquals("report.zip", lastDownload(portal, DownloadManager.COLUMN_TITLE));
    }

    @Test
    public void offlineADownloadShowsTheDisconnectedNotice() {
        ConnectivityManager connectivity = (ConnectivityManager) portal.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the portal sees no connection, so the link gives the disconnected
        // notice rather than the download sheet.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        follow("https://portal.example.com/files/report.zip");
        assertEquals(portal.getString(R.string.message_disconnected_title), PortalTest.text(portal, R.id.message));
    }

    @Test
    public void theBridgeDownloadMethodNeedsAValidUrl() {
        // A payload with only a filename gets a failure reply naming the missing url.
        String bad = AppHarness.send(portal, "{\"layers\":true,\"type\":\"request\",\"id\":\"1\",\"method\":\"download\",\"payload\":{\"filename\":\"a.zip\"}}");
        assertTrue(bad, bad.contains("\"success\":false") && bad.contains("requires a valid url param"));

        // The sheet title comes from the payload's filename, not from the URL, whose last segment
        // here is only "x".
        String ok = AppHarness.send(portal, "{\"layers\":true,\"type\":\"request\",\"id\":\"2\",\"method\":\"download\",\"payload\":{\"url\":\"https://portal.example.com/x?id=7\",\"filename\":\"notas.zip\"}}");
        assertTrue(ok, ok.contains("\"success\":true"));
        PortalTest.settle();
        assertEquals("notas.zip", PortalTest.text(portal, R.id.actionTitle));
    }

    @Test
    public void aPdfOpensTheViewerOnceUntilItReturns() {
        follow("https://portal.example.com/files/doc.pdf");
        // getNextStartedActivity consumes the intent, so a later null means nothing new was
        // started.
        Intent viewer = shadowOf(portal).getNextStartedActivity();
        assertEquals(DocumentViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("https://portal.example.com/files/doc.pdf", viewer.getStringExtra("URL"));
        assertEquals("doc.pdf", viewer.getStringExtra("fileName"));
        assertEquals(Color.WHITE, viewer.getIntExtra("statusBarColor", 0));

        // While the viewer is still open, a second PDF link starts nothing.
        follow("https://portal.example.com/files/other.pdf");
        assertNull(shadowOf(portal).getNextStartedActivity());

        // Returning a result for the viewer intent ends that state, so the next PDF link opens the
        // viewer again.
        shadowOf(portal).receiveResult(viewer, Activity.RESULT_CANCELED, null);
        follow("https://portal.example.com/files/other.pdf");
        assertEquals("other.pdf", shadowOf(portal).getNextStartedActivity().getStringExtra("fileName"));
    }

    /**
     * The status bar colour is blue here so it can be told apart from the white the portal passes.
     * Both viewer tests call this, so the progress view must reach GONE after a successful fetch
     * and after a failed one.
     */
    DocumentViewerActivity viewer(MockWebServer server) {
        Intent intent = new Intent(portal, DocumentViewerActivity.class).putExtra("URL", server.url("/doc.pdf").toString())
                .putExtra("fileName", "doc.pdf").putExtra("statusBarColor", Color.BLUE);
        DocumentViewerActivity viewer = Robolectric.buildActivity(DocumentViewerActivity.class, intent).setup().get();
        AppHarness.await(() -> viewer.findViewById(R.id.documentProgress).getVisibility() == View.GONE);
        return viewer;
    }

    @Test
    public void theViewerFetchesTheDocumentAndCanDownloadIt() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("%PDF-1.4"));
            DocumentViewerActivity viewer = viewer(server);

            // The viewer fetched exactly the path named in its URL extra.
            assertEquals("/doc.pdf", server.takeRequest().getPath());
            assertEquals("doc.pdf", PortalTest.text(viewer, R.id.documentTitle));
            assertEquals(Color.BLUE, viewer.getWindow().getStatusBarColor());
            PortalTest.click(viewer, R.id.documentDownload);
            // The viewer's download button hands that same URL to DownloadManager, which is read
            // back through COLUMN_URI.
            assertEquals(server.url("/doc.pdf").toString(), lastDownload(viewer, DownloadManager.COLUMN_URI));
        }
    }

    @Test
    public void theViewerTellsWhenTheFetchFails() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // A 404 still ends the progress wait, and the message view is what becomes visible.
            server.enqueue(new MockResponse().setResponseCode(404));
            assertEquals(View.VISIBLE, viewer(server).findViewById(R.id.documentMessage).getVisibility());
        }
    }
}

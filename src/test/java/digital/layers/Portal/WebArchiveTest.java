/*
 * Tests for portals with the "webarchive" feature. Such a portal fetches portal.webarchive under
 * baseLocation and parses it as a binary property list with a main resource and subresources. It
 * then loads its location with a marker header and serves archived bytes from
 * shouldInterceptRequest. archive() builds these lists with dd-plist, and served() wraps them in
 * responses that OkHttp caches but treats as stale, so a reload fetches again and can find a newer
 * version. Responses are enqueued before opening because the fetch starts at open, and each test
 * waits for the first loadUrl.
 */
package digital.layers.Portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;

import digital.layers.Portal.WebArchive.WebArchive;

import education.layers.app.AppHarness;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebArchiveTest {
    /**
     * Each test gets a fresh server, shut down by stop() afterwards.
     */
    MockWebServer server = new MockWebServer();
    AppHarness app = new AppHarness();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * The three keys carry the resource's URL, MIME type and raw bytes.
     */
    static NSDictionary resource(String url, String mime, byte[] data) {
        NSDictionary dict = new NSDictionary();
        dict.put("WebResourceURL", url);
        dict.put("WebResourceMIMEType", mime);
        dict.put("WebResourceData", new NSData(data));
        return dict;
    }

    /**
     * The main resource sits at the base path and holds the page HTML; its one subresource is a
     * three-byte image.
     */
    byte[] archive(String page) throws Exception {
        NSDictionary root = new NSDictionary();
        root.put("WebMainResource", resource(server.url("/app/").toString(), "text/html", page.getBytes()));
        root.put("WebSubresources", new NSArray(resource(server.url("/app/logo.png").toString(), "image/png", new byte[] { 1, 2, 3 })));
        return BinaryPropertyListWriter.writeToArray(root);
    }

    /** Stored by OkHttp's cache, and already stale for a fresh fetch. */
    static MockResponse served(byte[] body) {
        // Dated an hour back with max-age=0, the response is already 3600 s old against a 0 s
        // lifetime, so any later fetch revalidates.
        return new MockResponse().setBody(new Buffer().write(body)).addHeader("Cache-Control", "max-age=0")
                .addHeader("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).minusHours(1)));
    }

    PortalActivity openArchivePortal() {
        return openArchivePortal("");
    }

    /**
     * The query goes only on baseLocation; location stays the plain base.
     */
    PortalActivity openArchivePortal(String query) {
        String base = server.url("/app/").toString();
        return app.openPortal("{\"id\":\"wa\",\"title\":\"Offline\",\"location\":\"" + base + "\",\"baseLocation\":\"" + base + query
                + "\",\"features\":[\"webarchive\"]}").get();
    }

    /**
     * A main-frame GET with the given headers, also used by PortalTest for its error-page test.
     */
    static WebResourceRequest get(String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    static String lastUrl(PortalActivity portal) {
        return shadowOf(PortalTest.webView(portal)).getLastLoadedUrl();
    }

    @Test
    public void theArchiveIsLoadedAndServesItsResources() throws Exception {
        server.enqueue(served(archive("<p>v1</p>")));
        PortalActivity portal = openArchivePortal();
        AppHarness.await(() -> lastUrl(portal) != null);

        // The archive name is resolved under the base path.
        assertEquals("/app/portal.webarchive", server.takeRequest().getPath());
        assertEquals(server.url("/app/").toString(), lastUrl(portal));
        Map<String, String> headers = shadowOf(PortalTest.webView(portal)).getLastAdditionalHttpHeaders();
        // The main load carries x-webarchive-main set to "yes; " plus the base URL. Sending those
        // headers back lets the main request be answered from the archive.
        assertEquals("yes; " + server.url("/app/"), headers.get("x-webarchive-main"));

        WebViewClient client = shadowOf(PortalTest.webView(portal)).getWebViewClient();
        WebResourceResponse main = client.shouldInterceptRequest(PortalTest.webView(portal), get(server.url("/app/").toString(), headers));
        assertArrayEquals("<p>v1</p>".getBytes(), main.getData().readAllBytes());
        WebResourceResponse logo = client.shouldInterceptRequest(PortalTest.webView(portal), get(server.url("/app/logo.png").toString(), Map.of()));
        assertEquals("image/png", logo.getMimeType());
        assertArrayEquals(new byte[] { 1, 2, 3 }, logo.getData().readAllBytes());
        // A URL absent from the archive returns null, leaving the WebView to fetch it itself.
        assertNull(client.shouldInterceptRequest(PortalTest.webView(portal), get(server.url("/app/other.js").toString(), Map.of())));
    }

    @Test
    public void aQueryInTheBaseLocationFollowsTheArchiveName() throws Exception {
        server.enqueue(served(archive("<p>v1</p>")));
        // The base location's query is copied onto the archive request.
        PortalActivity portal = openArchivePortal("?turma=3");
        AppHarness.await(() -> lastUrl(portal) != null);

        assertEquals("/app/portal.webarchive?turma=3", server.takeRequest().getPath());
    }

    @Test
    public void aNewerArchiveAsksWhenToUseIt() throws Exception {
        // The first response serves the open, the second the reload.
        server.enqueue(served(archive("<p>v1</p>")));
        server.enqueue(served(archive("<p>v2</p>")));
        PortalActivity portal = openArchivePortal();
        AppHarness.await(() -> lastUrl(portal) != null);

        // The reload finds v2 and the sheet asks when to switch.
        shadowOf(PortalTest.webView(portal)).getWebViewClient().shouldOverrideUrlLoading(PortalTest.webView(portal), "layers:reload");
        AppHarness.await(() -> PortalTest.text(portal, R.id.message).startsWith("Instalamos uma nova versão"));
        assertEquals("Agora", PortalTest.text(portal, R.id.btnPositive));
        // Loading about:blank first lets the await below see the base URL loaded again by the
        // positive button.
        PortalTest.webView(portal).loadUrl("about:blank");
        PortalTest.click(portal, R.id.btnPositive);
        AppHarness.await(() -> server.url("/app/").toString().equals(lastUrl(portal)));
    }

    @Test
    public void aBrokenArchiveShowsTheErrorPage() throws Exception {
        // Cut to 40 bytes, the archive does not parse and the bundled error page is loaded.
        server.enqueue(served(Arrays.copyOf(archive("<p>v1</p>"), 40)));
        PortalActivity portal = openArchivePortal();
        AppHarness.await(() -> lastUrl(portal) != null);

        assertEquals("file:///android_asset/public/portalOnError.html", lastUrl(portal));
    }

    @Test
    public void aTruncatedArchiveDoesNotParse() throws Exception {
        byte[] bytes = archive("<p>v1</p>");
        // Half the bytes fail to parse, and calling load() a second time also returns false.
        WebArchive archive = new WebArchive(new ByteArrayInputStream(Arrays.copyOf(bytes, bytes.length / 2)));
        assertFalse(archive.load());
        assertFalse(archive.load());
    }

    @Test
    public void goingOfflineWithAnArchiveShowsTheNoticeAtMostOnceAMinute() throws Exception {
        server.enqueue(served(archive("<p>v1</p>")));
        PortalActivity portal = openArchivePortal();
        AppHarness.await(() -> lastUrl(portal) != null);
        ConnectivityManager connectivity = (ConnectivityManager) portal.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The portal registered this callback with ConnectivityManager when it opened.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();

        // Losing the network shows the disconnected message with its action buttons.
        callback.onLost(null);
        PortalTest.settle();
        assertEquals(portal.getString(R.string.message_disconnected), PortalTest.text(portal, R.id.message));
        assertEquals(View.VISIBLE, portal.findViewById(R.id.actionGroup).getVisibility());

        // Getting the network back collapses the sheet.
        callback.onAvailable(null);
        PortalTest.settle();
        assertEquals(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED, PortalTest.sheetState(portal));

        // Only 4 s of virtual time have passed across the two settles, well under a minute, so the
        // second loss shows nothing.
        callback.onLost(null);
        PortalTest.settle();
        assertEquals(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED, PortalTest.sheetState(portal));
    }
}

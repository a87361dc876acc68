/*
 * Core tests of PortalActivity opened through the harness from the PORTAL JSON. They cover loading
 * the location and titles, JS dialogs in the bottom sheet, back handling, link routing, the error
 * page, WebView camera requests, bridge methods and keyboard layout. The static helpers text(),
 * webView(), click(), settle() and sheetState() are shared with the other portal test classes.
 * Most tests call WebViewClient or WebChromeClient callbacks through Robolectric shadows, then
 * settle the main looper before asserting. Bridge requests go through AppHarness.send as JSON with
 * layers, type, id, method and an optional payload, and the returned string is checked by
 * substring.
 */
package digital.layers.Portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.TextView;


import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import digital.layers.Portal.Web.WebViewBridge;

import education.layers.app.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    /**
     * The JSON is left unclosed so open() and the other test classes can append fields such as
     * accountToken, features or nothing, then "}". origins holds a wildcard host that navigation
     * inside the portal accepts.
     */
    static final String PORTAL = "{\"id\":\"p1\",\"title\":\"Diário\",\"description\":\"Notas da turma\","
            + "\"location\":\"https://portal.example.com/app\",\"origins\":[\"*.cdn.example.com\"]";

    AppHarness app = new AppHarness();

    ActivityController<PortalActivity> open(String extra) {
        return app.openPortal(PORTAL + extra + "}");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void openShowsThePortalAndCloseResolvesTheCallWithThePayload() {
        PortalActivity portal = open("").get();
        WebViewBridge webView = portal.findViewById(R.id.contentWebview);

        assertEquals("https://portal.example.com/app", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Diário", text(portal, R.id.portalTitle));
        assertEquals("Notas da turma", text(portal, R.id.portalSubTitle));
        // Mixed content must be refused.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // A second open through the LayersPortal plugin while one portal is showing is refused.
        assertTrue(app.call("LayersPortal", "open", PORTAL + "}").contains("Cannot open two portals at the same time"));

        // close finishes the portal. Its result intent is then handed back to the main activity,
        // whose bridge evaluates JS carrying the close payload.
        AppHarness.send(portal, "{\"layers\":true,\"type\":\"request\",\"id\":\"9\",\"method\":\"close\",\"payload\":\"done\"}");
        assertTrue(portal.isFinishing());
        Intent result = shadowOf(portal).getResultIntent();
        shadowOf(app.main.get()).receiveResult(app.portalIntent, Activity.RESULT_OK, result);
        app.idle();
        String js = shadowOf(app.bridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"payload\":\"done\""));
    }

    static WebViewBridge webView(Activity portal) {
        return portal.findViewById(R.id.contentWebview);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Runs the main looper long enough for the sheet to settle. */
    static void settle() {
        // idleFor advances Robolectric's virtual clock by 2 s and runs what falls due, so no real
        // time passes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    static int sheetState(Activity portal) {
        return BottomSheetBehavior.from(portal.findViewById(R.id.bottomSheet)).getState();
    }

    @Test
    public void jsDialogsFillTheSheetAndTheButtonsSettleThePage() {
        PortalActivity portal = open("").get();
        WebChromeClient chrome = shadowOf(webView(portal)).getWebChromeClient();
        List<String> settled = new ArrayList<>();

        // settled lists every completion the receivers report, in order; the final check expects
        // only the alert and prompt entries.
        JsResult alert = new JsResult(r -> settled.add("alert " + r.getResult()));
        // Returning true means the portal shows the dialog itself instead of the WebView default.
        assertTrue(chrome.onJsAlert(webView(portal), "", "Atenção", alert));
        settle();
        assertEquals("Atenção", text(portal, R.id.message));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState(portal));
        // The positive button completes the alert with result true.
        click(portal, R.id.btnPositive);

        JsResult confirm = new JsResult(r -> settled.add("confirm"));
        chrome.onJsConfirm(webView(portal), "", "Apagar?", confirm);
        click(portal, R.id.btnNegative);
        assertTrue(shadowOf(confirm).wasCancelled());

        JsPromptResult prompt = new JsPromptResult(r -> settled.add("prompt " + ((JsPromptResult) r).getStringResult()));
        chrome.onJsPrompt(webView(portal), "", "Nome?", "Ana", prompt);
        // A prompt shows the input group prefilled with its default value, and the positive button
        // returns that text.
        assertEquals(View.VISIBLE, portal.findViewById(R.id.inputTextGroup).getVisibility());
        assertEquals("Ana", text(portal, R.id.dialogInputText));
        click(portal, R.id.btnPositive);

        assertEquals(List.of("alert true", "prompt Ana"), settled);
        // Once the last dialog is answered the sheet collapses.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState(portal));
    }

    @Test
    public void backClosesAnOpenDialogElseClosesThePortal() {
        PortalActivity portal = open("").get();
        JsResult alert = new JsResult(r -> { });
        shadowOf(webView(portal)).getWebChromeClient().onJsAlert(webView(portal), "", "Oi", alert);

        // The first back press cancels the open alert and keeps the portal; only the second one
        // finishes it.
        portal.onBackPressed();
        assertTrue(shadowOf(alert).wasCancelled());
        assertFalse(portal.isFinishing());

        portal.onBackPressed();
        assertTrue(portal.isFinishing());
    }

    @Test
    public void navigationRules() {
        PortalActivity portal = open("").get();
        WebViewClient client = shadowOf(webView(portal)).getWebViewClient();

        // The location's own host and a host matching the origins wildcard stay in the WebView, so
        // the method returns false.
        assertFalse(client.shouldOverrideUrlLoading(webView(portal), "https://portal.example.com/next"));
        assertFalse(client.shouldOverrideUrlLoading(webView(portal), "https://img.cdn.example.com/a"));

        // A mailto link is handed to an external activity with the link as data.
        assertTrue(client.shouldOverrideUrlLoading(webView(portal), "mailto:ana@example.com"));
        assertEquals(Uri.parse("mailto:ana@example.com"), shadowOf(portal).getNextStartedActivity().getData());
        // With checkActivities(true), starting an activity that nothing resolves throws in
        // Robolectric. The true result for an unknown scheme shows the portal absorbs that, and
        // the flag is reset afterwards.
        shadowOf(portal.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView(portal), "nosuchapp:open"));
        shadowOf(portal.getApplication()).checkActivities(false);

        // Any other host asks first. The sheet title shows only scheme and host, and the full URL
        // opens only after the positive button.
        assertTrue(client.shouldOverrideUrlLoading(webView(portal), "https://other.example.org/page"));
        assertEquals("https://other.example.org", text(portal, R.id.actionTitle));
        assertEquals(null, shadowOf(portal).getNextStartedActivity());
        click(portal, R.id.btnPositive);
        assertEquals(Uri.parse("https://other.example.org/page"), shadowOf(portal).getNextStartedActivity().getData());

        // layers:reload loads the portal's configured location, not the page currently shown.
        webView(portal).loadUrl("https://portal.example.com/next");
        assertTrue(client.shouldOverrideUrlLoading(webView(portal), "layers:reload"));
        assertEquals("https://portal.example.com/app", shadowOf(webView(portal)).getLastLoadedUrl());
    }

    @Test
    public void aFailedMainFrameLoadShowsTheBundledErrorPage() {
        PortalActivity portal = open("").get();
        WebViewClient client = shadowOf(webView(portal)).getWebViewClient();
        // WebArchiveTest.get builds a main-frame GET. A host lookup error is reported, then the
        // start and finish callbacks run as a real WebView would before the loaded URL is checked.
        client.onReceivedError(webView(portal), WebArchiveTest.get("https://portal.example.com/app", Map.of()), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "offline"; }
        });
        client.onPageStarted(webView(portal), "about:blank", null);
        client.onPageFinished(webView(portal), "about:blank");

        assertEquals("file:///android_asset/public/portalOnError.html", shadowOf(webView(portal)).getLastLoadedUrl());
    }

    /**
     * Stub permission request that always asks for video capture and records whether it was
     * granted or denied.
     */
    static class Request extends PermissionRequest {
        final String origin;
        String[] granted;
        boolean denied;

        Request(String origin) {
            this.origin = origin;
        }

        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return new String[] { RESOURCE_VIDEO_CAPTURE }; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    @Test
    public void cameraRequestsAreDeniedForUntrustedOriginsAndRememberedOnceGranted() {
        PortalActivity portal = open("").get();
        WebChromeClient chrome = shadowOf(webView(portal)).getWebChromeClient();

        // An origin matching neither the portal's location nor its origins list is denied.
        Request untrusted = new Request("https://evil.example.net");
        chrome.onPermissionRequest(untrusted);
        settle();
        assertTrue(untrusted.denied);

        Request first = new Request("https://portal.example.com");
        chrome.onPermissionRequest(first);
        settle();
        // For the portal's own origin the sheet asks first; the positive button then requests the
        // Android CAMERA permission.
        assertEquals(portal.getString(R.string.permission_video), text(portal, R.id.actionTitle));
        click(portal, R.id.btnPositive);
        assertEquals(Manifest.permission.CAMERA, shadowOf(portal).getLastRequestedPermission().requestedPermissions[0]);
        // Granting it in the shadow application keeps later permission checks consistent with the
        // result passed next.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        portal.onRequestPermissionsResult(31, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, first.granted[0]);

        // A later request from the same origin is granted without asking, so the sheet stays
        // collapsed.
        Request second = new Request("https://portal.example.com");
        chrome.onPermissionRequest(second);
        settle();
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, second.granted[0]);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState(portal));
    }

    @Test
    public void bridgeMethodsAnswerThePageAndRefuseWhatThePortalMayNotDo() {
        // The portal carries an account token but no features list.
        PortalActivity portal = open(",\"accountToken\":\"secret\"").get();
        String pong = AppHarness.send(portal, "{\"layers\":true,\"type\":\"request\",\"id\":\"1\",\"method\":\"ping\"}");
        // Replies are tagged layers:android and echo the request id, success flag and payload.
        assertTrue(pong, pong.contains("layers:android") && pong.contains("\"id\":\"1\"") && pong.contains("\"success\":true") && pong.contains("\"payload\":\"pong\""));

        String setup = AppHarness.send(portal, "{\"layers\":true,\"type\":\"request\",\"id\":\"2\",\"method\":\"setup\"}");
        assertTrue(setup, setup.contains("\"platform\":\"android\""));

        String token = AppHarness.send(portal, "{\"layers\":true,\"type\":\"request\",\"id\":\"3\",\"method\":\"getAccountToken\"}");
        // Without the feature the reply fails, names access-account-token and does not contain the
        // token.
        assertTrue(token, token.contains("\"success\":false") && token.contains("access-account-token") && !token.contains("secret"));

        String unknown = AppHarness.send(portal, "{\"layers\":true,\"type\":\"request\",\"id\":\"4\",\"method\":\"fly\"}");
        assertTrue(unknown, unknown.contains("\"success\":false") && unknown.contains("invalid method: fly"));

        // go stores the path in the result intent under RESULT_GO_TO_PATH.
        String go = AppHarness.send(portal, "{\"layers\":true,\"type\":\"request\",\"id\":\"5\",\"method\":\"go\",\"payload\":\"/turmas\"}");
        assertEquals("/turmas", shadowOf(portal).getResultIntent().getStringExtra(PortalActivity.RESULT_GO_TO_PATH));
    }

    @Test
    public void getAccountTokenAnswersWithTheFeature() {
        // With access-account-token in features, the token comes back as the payload.
        PortalActivity portal = open(",\"accountToken\":\"secret\",\"features\":[\"access-account-token\"]").get();
        String token = AppHarness.send(portal, "{\"layers\":true,\"type\":\"request\",\"id\":\"3\",\"method\":\"getAccountToken\"}");
        assertTrue(token, token.contains("\"payload\":\"secret\""));
    }

    @Test
    public void theKeyboardHidesTheSheetUnlessADialogIsOpen() {
        PortalActivity portal = open("").get();
        View root = portal.findViewById(R.id.rootView);
        View decor = root.getRootView();

        // Laying the decor out three times taller and dispatching a global layout makes the portal
        // treat the keyboard as shown: the sheet hides and the web view's bottom margin becomes 0.
        decor.layout(0, 0, decor.getWidth(), decor.getHeight() * 3);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        settle();
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState(portal));
        assertEquals(0, ((android.view.ViewGroup.MarginLayoutParams) webView(portal).getLayoutParams()).bottomMargin);

        // With an alert open, the next layout change leaves the sheet expanded.
        shadowOf(webView(portal)).getWebChromeClient().onJsAlert(webView(portal), "", "Oi", new JsResult(r -> { }));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight() / 3);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        settle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState(portal));
    }
}

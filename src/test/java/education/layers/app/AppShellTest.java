/*
 * Robolectric tests that drive the app shell as Android and its web pages do. Each test builds a
 * fresh AppHarness, which launches MainActivity, then calls the LayersAuth plugin through the
 * Capacitor bridge and checks the JavaScript reply by substring. Each assertion reads the reply to
 * the call it wraps, because call returns the last evaluated script only when it changed. Session
 * values stored by one call stay visible to later calls in the same test until logout empties
 * them.
 */
package education.layers.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import digital.layers.Portal.LogEvents;
import digital.layers.Portal.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the shadows and loopers that AppHarness idles to run bridge work
 * synchronously.
 */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    @Test
    public void startRegistersPluginsAndLoadsTheBundledApp() throws Exception {
        AppHarness app = new AppHarness();
        String url = shadowOf(app.bridge().getWebView()).getLastLoadedUrl();
        System.out.println("MainActivity shows: " + url + ", title " + app.main.get().getTitle());

        // FCM and FirebaseAnalytics resolve to plugin classes that only register a name, so this
        // checks registration, not their behaviour.
        for (String plugin : new String[] { "LayersAuth", "LayersPortal", "LayersCore", "FCM", "FirebaseAnalytics" }) {
            assertNotNull(plugin, app.bridge().getPlugin(plugin));
        }
        assertEquals("http://localhost", url);
        // AssetManager.open throws when the asset is absent, so the missing-file case fails
        // through the declared exception rather than through assertNotNull.
        assertNotNull(app.main.get().getAssets().open("public/index.html"));
        assertNotNull(LogEvents.instance);
        assertNotNull(PreferencesManager.getInstance());
    }

    @Test
    public void authenticateOpensACustomTabUnlessATokenIsStoredOrTheUrlIsMissing() {
        AppHarness app = new AppHarness();

        // With no url option the reply carries the error:missing_url code and no tab is started.
        assertTrue(app.call("LayersAuth", "authenticate", "{}").contains("error:missing_url"));

        assertTrue(app.call("LayersAuth", "authenticate", "{\"url\":\"https://id.example.com/login\"}").contains("\"success\":true"));
        // getNextStartedActivity hands over the intent Robolectric recorded; the customtabs
        // session extra marks it as a Custom Tab rather than a plain browser view.
        Intent tab = shadowOf(app.main.get()).getNextStartedActivity();
        assertEquals(Uri.parse("https://id.example.com/login"), tab.getData());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        // Once a token is stored, authenticate refuses even with a valid url.
        app.call("LayersAuth", "setCurrentToken", "{\"token\":\"T\"}");
        assertTrue(app.call("LayersAuth", "authenticate", "{\"url\":\"https://id.example.com/login\"}").contains("logout before authenticating"));
    }

    @Test
    public void signInCallbackStoresTheSessionAndNotifiesListeners() {
        AppHarness app = new AppHarness();
        // The listener must exist before the deep link arrives, or no session event is sent to the
        // page.
        app.call("LayersAuth", "addListener", "{\"eventName\":\"updated:preference:session\"}");

        app.main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("layers://auth?token=T&community=C")));
        app.idle();

        String event = shadowOf(app.bridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(event, event.contains("\"token\":\"T\"") && event.contains("\"community\":\"C\""));
        assertTrue(app.call("LayersAuth", "getToken", "{}").contains("\"token\":\"T\""));
        assertTrue(app.call("LayersAuth", "getCommunity", "{}").contains("\"community\":\"C\""));
    }

    @Test
    public void sessionValuesAreSetReadAndClearedByLogout() {
        AppHarness app = new AppHarness();

        assertTrue(app.call("LayersAuth", "setCurrentToken", "{}").contains("error:missing_token"));
        assertTrue(app.call("LayersAuth", "setCurrentCommunity", "{}").contains("error:missing_community"));
        app.call("LayersAuth", "setCurrentToken", "{\"token\":\"T\"}");
        app.call("LayersAuth", "setCurrentCommunity", "{\"community\":\"C\"}");
        assertTrue(app.call("LayersAuth", "getToken", "{}").contains("\"token\":\"T\""));
        assertTrue(app.call("LayersAuth", "getCommunity", "{}").contains("\"community\":\"C\""));
        assertTrue(app.call("LayersAuth", "getFirstOpenLocation", "{}").contains("\"success\":true"));

        app.call("LayersAuth", "logout", "{}");
        // After logout getToken still replies, but with an empty data object, meaning no token
        // key.
        assertTrue(app.call("LayersAuth", "getToken", "{}").contains("\"data\":{}"));
        assertTrue(app.call("LayersAuth", "getCommunity", "{}").contains("\"data\":{}"));
    }
}

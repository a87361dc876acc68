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

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    @Test
    public void startRegistersPluginsAndLoadsTheBundledApp() throws Exception {
        AppHarness app = new AppHarness();
        String url = shadowOf(app.bridge().getWebView()).getLastLoadedUrl();
        System.out.println("MainActivity shows: " + url + ", title " + app.main.get().getTitle());

        for (String plugin : new String[] { "LayersAuth", "LayersPortal", "LayersCore", "FCM", "FirebaseAnalytics" }) {
            assertNotNull(plugin, app.bridge().getPlugin(plugin));
        }
        assertEquals("http://localhost", url);
        assertNotNull(app.main.get().getAssets().open("public/index.html"));
        assertNotNull(LogEvents.instance);
        assertNotNull(PreferencesManager.getInstance());
    }
}
